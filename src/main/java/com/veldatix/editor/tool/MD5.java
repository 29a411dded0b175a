package com.veldatix.editor.tool;
// TEMPORARY local file, not committed (main lacks it for now)
public class MD5 { public static String getMD5String(String s) { return s; } }
