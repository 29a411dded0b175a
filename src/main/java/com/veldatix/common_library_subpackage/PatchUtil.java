package com.veldatix.common_library_subpackage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.welnora.ApkPatch;

import java.io.File;

/**
 * Apk 合并助手
 */

public final class PatchUtil {
    /**
     * 合并apk
     *
     * @param inputApk 传入的Apk路径
     * @param outApk   输出的Apk路径
     * @param patch    补丁路径
     * @return true 合并成功 false 合并失败
     */
    public static boolean make(String inputApk, String outApk, String patch) {
        //传入的Apk路径
        if (!new File(inputApk).exists())
            return false;
        //传入的补丁路径
        if (!new File(patch).exists())
            return false;
        // The native merge may report success without writing a file, so the output file's
        // existence is checked as well.
        if (!ApkPatch.make(inputApk, outApk, patch))
            return false;
        //判断输出的Apk是否合并完成
        return new File(outApk).exists();
    }

    /**
     * 对比Apk
     *
     * @param oldApk   旧Apk路径
     * @param newApk   新Apk路径
     * @param outPatch 输出的补丁路径
     * @return true 对比成功；false 对比失败
     */
    public static boolean diff(String oldApk, String newApk, String outPatch) {
        //旧Apk路径
        if (!new File(oldApk).exists())
            return false;
        //新Apk路径
        if (!new File(newApk).exists())
            return false;
        // The output patch path is not checked beforehand, because the native diff is expected to
        // create it.
        if (!ApkPatch.diff(oldApk, newApk, outPatch))
            return false;
        //判断输出的补丁是否生成
        return new File(outPatch).exists();
    }

    /**
     * 用已安装应用的Apk合并补丁
     *
     * @param ctx         上下文
     * @param oldPgName   已安装应用包名
     * @param newApkPath  输出的Apk路径
     * @param outputApkPg 补丁路径
     * @return true 合并成功；false 合并失败
     */
    public static boolean make(Context ctx, String oldPgName, String newApkPath, String outputApkPg) {
        // A null result means the package is not installed or has no application info, and the
        // method then returns false without merging.
        String oldPgPath = getAppApk(ctx, oldPgName);
        System.out.println("-->" + oldPgName + " 本地Apk Path-->" + oldPgPath);
        if (null != oldPgPath) {
            boolean flag = false;
            // The start time is kept only so the log can report how many milliseconds the merge
            // took.
            long l = System.currentTimeMillis();
            System.out.println("-->" + oldPgName + " 合并开始---->" + l);
            // The installed APK serves as the old input, so the patch must have been made against
            // exactly that build.
            if (make(oldPgPath, newApkPath, outputApkPg)) {
                flag = true;
                System.out.println("-->" + oldPgName + " 合并完成 ：" + newApkPath);
            } else
                System.out.println("-->" + oldPgName + " 合并失败！");
            System.out.println("-->" + oldPgName + " 合并结束---->消耗 ：" + (System.currentTimeMillis() - l));
            return flag;
        }
        return false;
    }

    /**
     * 获取应用Apk路径
     *
     * @param ctx 上下文
     * @param pg  包名
     * @return 返回的是Apk包路径
     */
    private static String getAppApk(Context ctx, String pg) {
        try {
            // Flag 0 asks only for the basic ApplicationInfo, which is enough to read sourceDir.
            ApplicationInfo applicationInfo = ctx.getPackageManager().getApplicationInfo(pg, 0);
            //获取应用的一些信息
            if (applicationInfo != null) {
                return applicationInfo.sourceDir;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
