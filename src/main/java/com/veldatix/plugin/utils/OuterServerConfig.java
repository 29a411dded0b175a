/*
 * Holds the base address of the server API and builds each endpoint URL by appending a fixed path
 * to it. A single shared instance starts with a built-in protocol and host. initDomain replaces
 * both with values saved in SharedPreferences, and setDomain saves and applies a new host while
 * keeping the protocol. Each URL method reads apiPrefix at call time, so a URL fetched before a
 * host change keeps the old host while later calls get the new one. API_GET_DOMAINS is the one
 * full address not built from apiPrefix.
 */
package com.veldatix.plugin.utils;

import android.content.Context;

import com.veldatix.commonlibrary.base.utils.SharedPreferencesUtils;

/**
 * Description：外部环境配置
 */

public class OuterServerConfig {
    /**
     * Standard media type strings for form-encoded and JSON bodies.
     */
    public static final String CONTENT_TYPE_URLENCODED = "application/x-www-form-urlencoded";
    public static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * A complete fixed address: setDomain and initDomain never change it.
     */
    public static final String API_GET_DOMAINS = "http://env.example/inner/api/?q=json/pad/Env/dlist&info={}";
    private static OuterServerConfig instance;
    /**
     * Cached protocol plus host; the constructor, initDomain and setDomain each recompute it after
     * changing either part, so the getters only append to it.
     */
    private String apiPrefix = "";
    private String domain = "api.example";
    private String protocol = "https://";

    private OuterServerConfig() {
        apiPrefix = protocol + domain;
    }

    /**
     * Returns the one shared instance, built on the first call with the built-in protocol and host
     * until initDomain or setDomain runs.
     */
    public static OuterServerConfig getInstance() {
        if (instance == null) {
            synchronized (OuterServerConfig.class) {
                instance = new OuterServerConfig();
            }
        }
        return instance;
    }

    /**
     * Takes the saved protocol and host, keeping the current values as defaults when nothing is
     * saved. The casts throw ClassCastException if a saved value is not a String.
     */
    public void initDomain(Context context) {
        protocol = (String) SharedPreferencesUtils.getParam(context, "protocol", protocol);
        domain = (String) SharedPreferencesUtils.getParam(context, "domain", domain);
        apiPrefix = protocol + domain;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(Context context,String domain) {
        SharedPreferencesUtils.setParam(context, "domain", domain);
        this.domain = domain;
        apiPrefix = protocol + domain;
    }

    /**
     * 使用介绍
     *
     * @return
     */
    public String introductionUrl() {
        // Points at a static HTML page rather than an API call, served from the same prefix.
        return apiPrefix + "/yxp-pad/registration/guide/index.html";
    }

    /**
     * 备课首页教师教材列表
     *
     * @return
     */
    public String teacherBookUrl() {
        return apiPrefix + "/api/user/userBook/getTeacherUserBook";
    }

    public String getBookByPeriodSubject() {
        return apiPrefix + "/api/user/userBook/getRightUserBook";
    }

    /**
     * 备课包版本检查
     *
     * @return
     */
    public String getPackageStatusUrl() {
        return apiPrefix + "/api/sync/package/getPackageStatus";
    }

    /**
     * 我的课堂设置教学方案
     *
     * @return
     */
    public String mySchemeUrl() {
        return apiPrefix + "/api/lesson-prepare/prepareLesson/scheme/myScheme";
    }

    /**
     * 获取教学方案包下载地址
     *
     * @return
     */
    public String packResource() {
        return apiPrefix + "/api/lesson-prepare/resource/packResource";
    }

    /**
     * 批量获取资源版本
     *
     * @return
     */
    public String batchGetResourceVersion() {
        // Unlike most paths here it passes through a microService segment under /api/resource.
        return apiPrefix + "/api/resource/microService/resource/batchGetResourceVersion";
    }

    /**
     * 获取教材下资源列表
     *
     * @return
     */
    public String getChildrenResource() {
        return apiPrefix + "/api/lesson-prepare/prepareLesson/scheme/getChildrenResource";
    }

    /**
     * 修改教学方案名字
     *
     * @return
     */
    public String changeSchemeName() {
        return apiPrefix + "/api/lesson-prepare/prepareLesson/scheme/changeSchemeName";
    }

    /**
     * 删除教学方案
     *
     * @return
     */
    public String deleteBpk() {
        return apiPrefix + "/api/lesson-prepare/prepareLesson/scheme/delete";
    }

    /**
     * 保存或更新一个自定义资源
     *
     * @return
     */
    public String saveOrUpdateResource() {
        return apiPrefix + "/api/resource/teachresource/saveOrUpdateResource";
    }


    /**
     * 删除我的资源
     *
     * @return
     */
    public String deleteTeacherResource() {
        return apiPrefix + "/api/resource/teachresource/delete";
    }


    /**
     * 删除习题
     *
     * @return
     */
    public String deleteQuestion() {
        return apiPrefix + "/api/resource/question/delete";
    }


    /**
     * 分页查看我的资源列表
     *
     * @return
     */
    public String generalList() {
        return apiPrefix + "/api/resource/teachresource/generalList";
    }

    /**
     * 系统提供的资源列表接口
     *
     * @return
     */
    public String typeList() {
        return apiPrefix + "/api/resource/teachresource/typeList";
    }

    /**
     * 智能下发--教学方案包下发
     *
     * @return
     */
    public String schemePackageUrl() {
        return apiPrefix + "/api/sync/scheme/schemePackagePath";
    }

    /**
     * 根据学生班级ID查询班级列表
     *
     * @return
     */
    public String classListUrl() {
        return apiPrefix + "/api/class/joinClass/change";
    }

    /**
     * 获取教材章节数
     *
     * @return
     */
    public String chapterUrl() {
        return apiPrefix + "/api/knowledge/book/chapter/tree";
    }

    /**
     * 获取教师切换身份列表
     *
     * @return
     */
    public String getAccountList() {
        return apiPrefix + "/api/user/account/list";
    }

    /**
     * 阅卷接口
     *
     * @return
     */
    public String getMarkSubjectiveQuestion() {
        return apiPrefix + "/api/record/answer/getMarkSubjectiveQuestion";
    }

    /**
     * 学生主观题答案
     *
     * @return
     */
    public String getSubjectiveQuestionRecord() {
        return apiPrefix + "/api/record/answer/getSubjectiveQuestionRecord";
    }

    /**
     * 查询习题资源详情
     *
     * @return
     */
    public String getPlayerData() {
        // Same path as getHomeworkRecord, so both methods always return an identical URL.
        return apiPrefix + "/api/app/resource/player/play";
    }

    /**
     * 习题作答情况几时间信息
     *
     * @return
     */
    public String getQuestionInfo() {
        return apiPrefix + "/api/record/resource/api/getQuestionInfo";
    }


    /**
     * 主观题阅卷操作
     *
     * @return
     */
    @Deprecated
    public String markSubjectiveQuestion() {
        // Marked deprecated; markSubjectiveItems below targets a sibling path under
        // /api/record/answer.
        return apiPrefix + "/api/record/answer/markSubjectiveQuestion";
    }

    /**
     * 阅卷互动课堂内主观题操作
     *
     * @return
     */
    public String markSubjectiveItems() {
        return apiPrefix + "/api/record/answer/markSubjectiveItems";
    }


    /**
     * 设置最佳答案
     *
     * @return
     */
    public String configGoodAnswer() {
        return apiPrefix + "/api/record/answer/configGoodAnswer";
    }

    /**
     * 登录
     *
     * @return
     */
    public String loginUrl() {
        return apiPrefix + "/api/user/account/login";
    }

    /**
     * 是否开启验证码功能
     *
     * @return
     */
    public String isUse() {
        return apiPrefix + "/api/user/captcha/isUse";
    }

    /**
     * 获取验证码
     *
     * @return
     */
    public String getCode() {
        return apiPrefix + "/api/user/captcha/getCode";
    }

    /**
     * 判断当前用户账号是否为初始密码
     *
     * @return
     */
    public String getIsDefaultPwd() {
        return apiPrefix + "/api/user/account/getIsDefaultPwd";
    }

    /**
     * 获取学校信息
     *
     * @return
     */
    public String getOrgInfo() {
        return apiPrefix + "/api/user/account/getOrgInfo";
    }

    /**
     * 获取用户数据
     *
     * @return
     */
    public String getUserDataUrl() {
        return apiPrefix + "/api/sync/classes/user/download";
    }

    /**
     * 编辑用户信息
     *
     * @return
     */
    public String editUserInfoUrl() {
        return apiPrefix + "/api/user/account/edit";
    }

    /**
     * 发送短信验证码
     *
     * @return
     */
    public String sendCaptchaUrl() {
        return apiPrefix + "/api/user/sms/sendCaptcha";
    }

    /**
     * 校验短信验证码
     *
     * @return
     */
    public String verificationSmsCodeUrl() {
        return apiPrefix + "/api/user/captcha/verificationSmsCode";
    }

    /**
     * 重置密码
     *
     * @return
     */
    public String resetPasswdUrl() {
        return apiPrefix + "/api/user/account/resetPasswd";
    }

    /**
     * 绑定手机号
     *
     * @return
     */
    public String bindPhoneUrl() {
        return apiPrefix + "/api/user/account/bindPhone";
    }

    /**
     * 多媒体文件上传
     *
     * @param fileId
     * @return
     */
    public String upMultipartFileUrl(String type, String fileId) {
        // type and fileId are appended as raw path segments with no encoding. For example, type
        // img and fileId 7 give the prefix plus /file/upload/img/7, and a value containing a slash
        // adds segments.
        return apiPrefix + "/file/upload/" + type + "/" + fileId;
    }

    /**
     * base64文件上传
     *
     * @return
     */
    public String upBase64FileUrl(String type, String fileId) {
        // Builds its segments the same way as upMultipartFileUrl, under /file/uploadByBase64
        // instead.
        return apiPrefix + "/file/uploadByBase64/" + type + "/" + fileId;
    }

    /**
     * 判断手机号是否已注册
     *
     * @return
     */
    public String phoneIsRegisterUrl() {
        return apiPrefix + "/api/user/account/phoneIsRegister";
    }

    /**
     * 手机号登录
     *
     * @return
     */
    public String loginByPhoneUrl() {
        return apiPrefix + "/api/user/account/loginByPhone";
    }

    /**
     * 获取问题分类列表
     *
     * @return
     */
    public String getCategoryList() {
        return apiPrefix + "/api/operation/feedback/getQuestionTypeList";
    }

    /**
     * 查询是否允许提交反馈
     *
     * @return
     */
    public String checkFeedbackEnable() {
        return apiPrefix + "/api/operation/feedback/checkFeedbackEnable";
    }

    /**
     * 添加问题反馈
     *
     * @return
     */
    public String addFeedback() {
        return apiPrefix + "/api/operation/feedback/addFeedback";
    }

    /**
     * 上传日志保存地址
     *
     * @return
     */
    public String uploadLog() {
        // A fixed single-segment form of the /file/upload path used by upMultipartFileUrl.
        return apiPrefix + "/file/upload/feedback";
    }

    /**
     * 证书
     *
     * @return
     */
    public String listReceiptCode() {
        return apiPrefix + "/api/operation/feedback/listReceiptCode";
    }

    public String getProductBindInfo() {
        return apiPrefix + "/api/accrule/control/device/getProductBindInfo";
    }

    public String jwtRefresh() {
        // HttpUtils does not build this URL itself; its token renewal goes through IAction.getJwt,
        // which receives only a client and the refresh token.
        return  apiPrefix + "/api/user/jwt/refresh";
    }

    /**
     * 检查更新接口
     *
     * @return
     */
    public String checkUpgrade() {
        // Same path as apkUpgrade, so the two methods return an identical URL.
        return apiPrefix + "/api/operation/application/upgrade/apkUpgrade";
    }

    /**
     * 录播相关接口
     *
     * @return
     */
    public String checkResourceFileState() {
        // The /res-file paths here mirror the /file paths of checkFileState and continueUpload
        // below.
        return apiPrefix + "/res-file/getChunkedFileSize";
    }

    public String continueResourceUpload(String fileId, String fileName) {
        // fileId and fileName are inserted raw, so a file name containing a slash or spaces
        // reaches the server unencoded.
        return apiPrefix + "/res-file/uploadResume/" + fileId + "/" + fileName;
    }

    public String checkFileState() {
        return apiPrefix + "/file/getChunkedFileSize";
    }

    public String continueUpload(String fileId, String fileName) {
        return apiPrefix + "/file/uploadResume/" + fileId + "/" + fileName;
    }

    public String uploadRecord() {
        return apiPrefix + "/api/sync/download/downloadAndUnzip";
    }

    public String apkUpgrade() {
        return apiPrefix + "/api/operation/application/upgrade/apkUpgrade";
    }

    /**
     * 获取阿里云上传的auth
     *
     * @return
     */
    public String getAlUploadAuth() {
        return apiPrefix + "/api/micro-course/teacher/uploadAuth/get";
    }

    /**
     * 刷新阿里云上传的auth
     *
     * @return
     */
    public String refreshAlUploadAuth() {
        return apiPrefix + "/api/micro-course/teacher/uploadAuth/refresh";
    }

    /**
     * 上传成功回调
     *
     * @return
     */
    public String uploadSuccessCallback() {
        return apiPrefix + "/api/micro-course/teacher/upload/success/callback";
    }

    /**
     * 获取微课列表
     *
     * @return
     */
    public String getMicrolessonList() {
        return apiPrefix + "/api/micro-course/teacher/file/list";
    }

    /**
     * 删除微课
     *
     * @return
     */
    public String deleteMicrolessonList() {
        return apiPrefix + "/api/micro-course/teacher/cloudFile/delete";
    }

    /**
     * 编辑微课
     *
     * @return
     */
    public String modifyMicrolessonInfo() {
        return apiPrefix + "/api/micro-course/teacher/resourceInfo/update";
    }

    /**
     * 教师分配的 教材列表
     *
     * @return
     */
    public String getTeacherPeriodAndSubjectList() {
        return apiPrefix + "/api/class/teacher/getTeacherPeriodAndSubjectList";
    }

    /**
     * 获取学科下所有教材
     *
     * @return
     */
    public String getPeriodSubjectList() {
        return apiPrefix + "/api/knowledge/book/volumne/getAllSubjectByPeriod";
    }

    /**
     * 获取资源二维码
     *
     * @return
     */
    public String getMicrolessonOrcode() {
        return apiPrefix + "/api/micro-course/teacher/shareInfo/get";
    }

    /**
     * 获取可选择的学段列表
     *
     * @return
     */
    public String getPeriod() {
        return apiPrefix + "/api/knowledge/period/dropdown";
    }

    /**
     * 获取可选择的的学科列表（根据学段）
     *
     * @return
     */
    public String getSubject() {
        return apiPrefix + "/api/knowledge/subject/dropdown";
    }

    /**
     * 根据资源类型获取资源筛选条件
     *
     * @return
     */
    public String getFilter() {
        // This path starts at /resource, not at /api like its neighbours.
        return apiPrefix + "/resource/teachresource/generalAttributeList";
    }

    /**
     * 课堂我的教材
     *
     * @return
     */
    public String getMyTextbook() {
        return apiPrefix + "/api/user/userBook/getCommonUsedBooks";
    }


    public String resourceCommonQuery() {
        return apiPrefix + "/api/knowledge/condition/dictionary";
    }

    /**
     * 根据学习阶段和科目获取课本列表
     *
     * @return
     */
    public String getFilterBookList() {
        return apiPrefix + "/api/knowledge/book/list/full";
    }

    /**
     * 删除我的教材
     *
     * @return
     */
    public String removeMyTextbook() {
        return apiPrefix + "/api/user/userBook/delUserBook";
    }

    /**
     * 添加教材至我的教材
     *
     * @return
     */
    public String addTextbook() {
        return apiPrefix + "/api/user/userBook/addUserBook";
    }

    /**
     * 获取APP升级信息
     * @return
     */
    public String getUpgradeInfo() {
        return apiPrefix + "/api/operation/application/upgrade/listApp";
    }
    /**
     * 获取APP差分包信息
     * @return
     */
    public String getDiffInfo() {
        // Sits beside getUpgradeInfo under the same upgrade path.
        return apiPrefix + "/api/operation/application/upgrade/listDiffPackage";
    }

    /**
     * 上报安装成功（或新版本）
     *  @return
     */
    public String installWeb() {
        return apiPrefix + "/api/operation/application/user/install";
    }

    /**
     * 上报本地卸载成功
     * @return
     */
    public String unInstallWeb() {
        return apiPrefix + "/api/operation/application/user/uninstall";
    }

    /**
     * 获取资源批改列表
     */
    public String homeworkCorrectList() {
        return apiPrefix + "/api/record/answer/getHomeworkResourceList";
    }

    public String homeworkStudentList() {
        return apiPrefix + "/api/record/answer/getQuestionStudents";
    }


    /**
     * 提交作业
     *
     * @return
     */
    public String homeworkCommit() {
        return apiPrefix + "/api/record/homework/commitResource";
    }

    /**
     * 获取评改状态
     *
     * @return
     */
    public String getHomeworkRecord() {
        // Returns the same URL as getPlayerData.
        return apiPrefix + "/api/app/resource/player/play";
    }

    /**
     * 获取avy
     *
     * @return
     */
    public String getAvyUrl() {
        return apiPrefix + "/api/resource/teachresource/video/playAvy";
    }

    /**
     * 创建教学方案
     *
     * @return
     */
    public String createSchemeOnPad() {
        return apiPrefix + "/api/lesson-prepare/prepareLesson/scheme/createSchemeOnPad";
    }

    /**
     * 移除教学方案的资源
     *
     * @return
     */
    public String removeSchemeResource() {
        return apiPrefix + "/api/lesson-prepare/prepareLesson/scheme/removeSchemeResource";
    }
}
