// Stand-in for the host platform: enabled languages from system property stub.enabledLangs (comma list of zh_CN, zh_TW, en_US; default zh_CN).
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.lang.Lang;

public class InteServiceImpl implements IInteService {

    @Override
    public List<EnabledLang> getMultiLangEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (String number : System.getProperty("stub.enabledLangs", "zh_CN").split(",")) {
            if (!number.trim().isEmpty()) {
                Lang lang = Lang.valueOf(number.trim());
                langs.add(new EnabledLang(lang.name(), lang.getLangName()));
            }
        }
        return langs;
    }
}
