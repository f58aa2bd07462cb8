// Stand-in for the host platform: internationalisation service.
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {

    /** The languages enabled for multi-language fields, the default language first. */
    List<EnabledLang> getMultiLangEnabledLang();
}
