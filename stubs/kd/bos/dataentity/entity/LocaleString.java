// Stand-in for the host platform's multilingual text.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleString implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> texts = new HashMap<>();

    public LocaleString(String text) {
        if (text != null) {
            texts.put("zh_CN", text);
        }
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString localeString = new LocaleString(null);
        if (map != null) {
            localeString.texts.putAll(map);
        }
        return localeString;
    }

    public String getLocaleValue() {
        String text = texts.get(Locale.getDefault().toString());
        return text != null ? text : texts.getOrDefault("zh_CN", texts.values().stream().findFirst().orElse(null));
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
