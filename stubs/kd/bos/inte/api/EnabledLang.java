// Stand-in for the host platform: one language enabled for multi-language data (number such as zh_CN, display name).
package kd.bos.inte.api;

public class EnabledLang {

    public String number;
    public String name;

    public EnabledLang() {
    }

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }
}
