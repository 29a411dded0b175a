/*
 * Builds per-module host names and URL prefixes from a host domain string. getModuleSchema chooses
 * https for the base domain and hosts under it and http for anything else. getModuleHDomain puts
 * that scheme in front of a host built from hDomain and module.
 */
package com.veldatix.commonlibrary.base.utils;

public class DomainUtil {
    public static final String MODULE_UPDATE = "update";

    /**
     * An exact, case-insensitive match of the bare base domain yields module as a subdomain of it;
     * other inputs are reshaped by string replacement and joined to module.
     */
    public static String getModuleDomain(String hDomain, String module) {
        String domain = "";
        if ("veldatix.com".equalsIgnoreCase(hDomain)
                || "".equalsIgnoreCase(hDomain)
                || "".equalsIgnoreCase(hDomain)) {
            domain = module + ".veldatix.com";
        } else if (hDomain.startsWith("") && hDomain.endsWith(".veldatix.com")) {
            domain = hDomain.replaceFirst("", "") + "" + module;
        } else if (hDomain.startsWith("") && hDomain.endsWith(".veldatix.com")) {
            domain = hDomain.replaceFirst("", "") + "" + module;
        } else {
            domain = hDomain + "" + module;
        }
        return domain;
    }

    /**
     * Only the bare-domain test ignores case; the subdomain-suffix test is case-sensitive, and any
     * other host falls back to plain http.
     */
    public static String getModuleSchema(String hDomain, String module) {
        if ("veldatix.com".equalsIgnoreCase(hDomain) || hDomain.endsWith(".veldatix.com")) {
            return "https://";
        }
        return "http://";
    }

    /**
     * Here hDomain includes its http scheme. The three listed root URLs map to the scheme plus
     * module as a subdomain of the base domain.
     */
    public static String getModuleHDomain(String hDomain, String module) {
        String domain = "";
        if ("http://veldatix.com".equalsIgnoreCase(hDomain)
                || "http://e.veldatix.com".equalsIgnoreCase(hDomain)
                || "http://www.veldatix.com".equalsIgnoreCase(hDomain)) {
            domain = getModuleSchema(hDomain, module) + module + ".veldatix.com";
        } else if (hDomain.startsWith("http://e.") && hDomain.endsWith(".veldatix.com")) {
            domain = getModuleSchema(hDomain, module) + hDomain.replaceFirst("http://e.", "") + "" + module;
        } else if (hDomain.startsWith("") && hDomain.endsWith(".veldatix.com")) {
            domain = getModuleSchema(hDomain, module) + hDomain.replaceFirst("", "") + "" + module;
        } else {
            domain = getModuleSchema(hDomain, module) + hDomain.replaceFirst("http://", "") + "" + module;
        }
        return domain;
    }
}
