/*
 * Derives a module host or path from a school domain and picks the URL scheme to use with it.
 */
package com.veldatix.common_library_aliupload.utils;

public class DomainUtil {

    /**
     * Example with module "abc": "school.example" gives "abc.school.example", "e.x.school.example"
     * gives "x.school.example/yxp_abc", and "other.org" gives "other.org/yxp_abc". Only the first
     * check ignores case. A null domain throws NullPointerException at startsWith.
     */
    public static String getModuleDomain(String domain, String module) {
        if ("school.example".equalsIgnoreCase(domain) ||
                "e.school.example".equalsIgnoreCase(domain) ||
                "www.school.example".equalsIgnoreCase(domain)) {
            return module + ".school.example";
        } else if (domain.startsWith("e.") && domain.endsWith(".school.example")) {
            return domain.replaceFirst("e.", "").concat("/yxp_" + module);
        } else if (domain.startsWith("www.") && domain.endsWith(".school.example")) {
            return domain.replaceFirst("www.", "").concat("/yxp_" + module);
        } else {
            return domain.concat("/yxp_" + module);
        }
    }


    public static String getModuleSchema(String domain, String module) {
        String schema = "http://";
        if ("school.example".equalsIgnoreCase(domain) ||
                domain.endsWith(".school.example")) {
            schema = "https://";
        }
        return schema;
    }

}
