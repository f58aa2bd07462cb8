// Stand-in for the host platform: the languages a request can run in.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN("简体中文"),
    zh_TW("繁體中文"),
    en_US("English");

    private final String langName;

    Lang(String langName) {
        this.langName = langName;
    }

    /** The language of the current request. */
    public static Lang get() {
        return RequestContext.getOrCreate().getLang();
    }

    public String getLangName() {
        return langName;
    }
}
