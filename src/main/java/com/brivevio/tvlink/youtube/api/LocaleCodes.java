/*
 * Normalises locale codes to the language and region values CategoryLoader puts in its requests.
 * Each method cuts its input to the first two characters and matches it against a fixed list. The
 * list holds only all-lowercase and all-uppercase forms, so a mixed form such as "De" is rejected.
 * A match is returned in the case it arrived in. Anything else, including null or a one-letter
 * code, becomes the fallback EN or US. Neither method returns null, and every result has exactly
 * two characters.
 */
package com.brivevio.tvlink.youtube.api;

public class LocaleCodes {
    /**
     * Returns the code for a supported language, or EN. Examples: "fr" gives "fr", "FR" gives
     * "FR", "nb" gives "no", "ja" gives "EN", and "fra" is cut to "fr" and kept.
     */
    public static String toSupportedLanguage(String language) {
        // Becomes true only on a listed match. Without a match the method falls through to EN.
        boolean validLanguage = false;

        // handle language.
        if(language != null) {
            // A three-letter code keeps its first two letters. For example, "fil" becomes "fi",
            // which is not listed, so the result is EN.
            if(language.length() > 2) {
                language = language.substring(0, 2);
            }

            // ensure language code is two characters.
            if(language.length() == 2) {
                // A string switch compares with equals, so case matters. Only the two spellings
                // listed for each code pass.
                switch(language) {
                    case "ar":
                    case "AR":
                    case "de":
                    case "DE":
                    case "en":
                    case "EN":
                    case "es":
                    case "ES":
                    case "fr":
                    case "FR":
                    case "it":
                    case "IT":
                    case "iw":
                    case "IW":
                    case "ko":
                    case "KO":
                    case "no":
                    case "NO":
                    case "nl":
                    case "NL":
                    case "pl":
                    case "PL":
                    case "pt":
                    case "PT":
                    case "ru":
                    case "RU":
                    case "sv":
                    case "SV":
                        validLanguage = true;

                        break;
                    // Both "nb" and "NB" map to lowercase "no", so the returned case does not
                    // follow the input here.
                    case "nb":
                    case "NB":
                        language = "no";
                        validLanguage = true;

                        break;
                }

                if(validLanguage) {
                    return language;
                }
            }
        }

        // Fallback for null, empty, one-letter and unlisted input. It is uppercase, unlike the
        // lowercase "no" mapping.
        return "EN";
    }

    /**
     * Returns the region if it is listed, otherwise US. Examples: "gb" stays "gb", "GBR" is cut to
     * "GB" and kept, and both "Gb" and "" give "US".
     */
    public static String toSupportedRegion(String regionCode) {
        // Starts true and is cleared only by the default branch, the opposite of the language
        // method's flag.
        boolean validRegion = true;

        // handle region
        if(regionCode != null) {
            // Truncation happens before the length check, so a longer input can still match on its
            // first two letters.
            if(regionCode.length() > 2) {
                regionCode = regionCode.substring(0, 2);
            }

            // ensure region code is two characters.
            if(regionCode.length() == 2) {
                // Listed codes fall through to a plain break and keep validRegion true.
                switch(regionCode) {
                    case "us":
                    case "US":
                    case "dz":
                    case "DZ":
                    case "ar":
                    case "AR":
                    case "au":
                    case "AU":
                    case "at":
                    case "AT":
                    case "az":
                    case "AZ":
                    case "bh":
                    case "BH":
                    case "by":
                    case "BY":
                    case "be":
                    case "BE":
                    case "ba":
                    case "BA":
                    case "br":
                    case "BR":
                    case "bg":
                    case "BG":
                    case "ca":
                    case "CA":
                    case "cl":
                    case "CL":
                    case "co":
                    case "CO":
                    case "hr":
                    case "HR":
                    case "cz":
                    case "CZ":
                    case "dk":
                    case "DK":
                    case "eg":
                    case "EG":
                    case "ee":
                    case "EE":
                    case "fi":
                    case "FI":
                    case "fr":
                    case "FR":
                    case "ge":
                    case "GE":
                    case "de":
                    case "DE":
                    case "gh":
                    case "GH":
                    case "gr":
                    case "GR":
                    case "hk":
                    case "HK":
                    case "hu":
                    case "HU":
                    case "is":
                    case "IS":
                    case "in":
                    case "IN":
                    case "id":
                    case "ID":
                    case "iq":
                    case "IQ":
                    case "ie":
                    case "IE":
                    case "il":
                    case "IL":
                    case "it":
                    case "IT":
                    case "jp":
                    case "JP":
                    case "jo":
                    case "JO":
                    case "kz":
                    case "KZ":
                    case "ke":
                    case "KE":
                    case "kw":
                    case "KW":
                    case "lv":
                    case "LV":
                    case "lb":
                    case "LB":
                    case "ly":
                    case "LY":
                    case "lt":
                    case "LT":
                    case "lu":
                    case "LU":
                    case "mk":
                    case "MK":
                    case "my":
                    case "MY":
                    case "mx":
                    case "MX":
                    case "me":
                    case "ME":
                    case "ma":
                    case "MA":
                    case "np":
                    case "NP":
                    case "nl":
                    case "NL":
                    case "nz":
                    case "NZ":
                    case "ng":
                    case "NG":
                    case "no":
                    case "NO":
                    case "om":
                    case "OM":
                    case "pk":
                    case "PK":
                    case "pe":
                    case "PE":
                    case "ph":
                    case "PH":
                    case "pl":
                    case "PL":
                    case "pt":
                    case "PT":
                    case "pr":
                    case "PR":
                    case "qa":
                    case "QA":
                    case "ro":
                    case "RO":
                    case "ru":
                    case "RU":
                    case "sa":
                    case "SA":
                    case "sn":
                    case "SN":
                    case "rs":
                    case "RS":
                    case "sg":
                    case "SG":
                    case "sk":
                    case "SK":
                    case "si":
                    case "SI":
                    case "za":
                    case "ZA":
                    case "kr":
                    case "KR":
                    case "es":
                    case "ES":
                    case "lk":
                    case "LK":
                    case "se":
                    case "SE":
                    case "ch":
                    case "CH":
                    case "tw":
                    case "TW":
                    case "tz":
                    case "TZ":
                    case "th":
                    case "TH":
                    case "tn":
                    case "TN":
                    case "tr":
                    case "TR":
                    case "ug":
                    case "UG":
                    case "ua":
                    case "UA":
                    case "ae":
                    case "AE":
                    case "gb":
                    case "GB":
                    case "vn":
                    case "VN":
                    case "ye":
                    case "YE":
                    case "zw":
                    case "ZW":
                        break;
                    // Any other two-character value, including a mixed-case one.
                    default:
                        validRegion = false;

                        break;
                }

                if(validRegion) {
                    return regionCode;
                }
            }
        }

        // Also the result for null and for one-character input, both of which skip the switch.
        return "US";
    }
}
