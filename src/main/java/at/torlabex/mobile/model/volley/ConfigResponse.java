/*
 * Holds a configuration reply whose result carries two lists: texts as key/value pairs, and
 * configs with a group, a key and up to five values. ConfigResult answers lookups by scanning
 * these lists in order. isSuccessful needs only a non-null result and status code 200.
 */
package at.torlabex.mobile.model.volley;

import java.util.ArrayList;
import java.util.List;

public class ConfigResponse {
    public static final int STATUS_LOCKED_NOT_ACTIVATED = 402;

    private int total;
    private int statusCode;
    private String type;
    private String error;
    private ConfigResult result;

    public boolean isSuccessful() {
        boolean bool = false;
        if(result != null && statusCode==200) {
            bool = true;
        }
        return bool;
    }

    public int getTotal() {
        return total;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getType() {
        return type;
    }

    public String getError() {
        return error;
    }

    public ConfigResult getResult() {
        return result;
    }


    public static class ConfigResult {
        ArrayList<Texts> texts;
        ArrayList<Config> configs;

        public ArrayList<Texts> getTexts() {
            return texts;
        }

        /**
         * Returns the value of the first entry whose key equals the argument, or an empty string
         * when none matches. texts must be non-null, and an entry with a null key throws
         * NullPointerException when the scan reaches it.
         */
        public String getText(String key) {
            String text = "";

            for (Texts t: texts) {
                if(t.key.equals(key)) {
                    text = t.value;
                    break;
                }
            }

            return text;
        }

        public String getConfig(String key) {
            return getConfig(key, 1);
        }

        /**
         * Finds the first config with a matching key and returns value2 to value5 for valueNumber
         * 2 to 5; any other number, such as 1, 0 or 7, returns value1. Example: getConfig(k, 9)
         * returns value1. An empty string comes back only when no key matches; a match whose
         * chosen value is null returns null.
         */
        public String getConfig(String key, int valueNumber) {
            String config = "";

            for (Config c: configs) {
                if(c.key.equals(key)) {

                    switch (valueNumber) {
                        case 2:
                            config = c.value2;
                            break;
                        case 3:
                            config = c.value3;
                            break;
                        case 4:
                            config = c.value4;
                            break;
                        case 5:
                            config = c.value5;
                            break;
                        default:
                            config = c.value1;
                    }

                    break;
                }
            }

            return config;
        }

        /**
         * Builds a new list on each call, keeping in their original order the configs whose group
         * equals "donate", ignoring case; entries with no group are skipped.
         */
        public List<Config> getDonateOptions() {
            ArrayList<Config> donateOptions = new ArrayList<>();

            for (Config c: configs) {
                if(c.group != null && c.group.equalsIgnoreCase("donate")) {
                    donateOptions.add(c);
                }
            }

            return donateOptions;
        }
    }

    public static class Texts {
        public String key;
        public String value;
    }

    public static class Config {
        public String group;
        public String key;
        public String value1;
        public String value2;
        public String value3;
        public String value4;
        public String value5;
    }
}
