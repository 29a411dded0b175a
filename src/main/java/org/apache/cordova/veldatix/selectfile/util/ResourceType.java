package org.apache.cordova.veldatix.selectfile.util;

/**
 * 该枚举类维护系统所能抽取不同所有不同类型的资源
 */
public enum ResourceType {
	//询问类
	QTI_SINGLE_CHOICE,//单选题
	QTI_MULTIPLE_CHOICE, //多选题
	QTI_INDEFINITE_CHOICE,//不定向选择题
	QTI_PAPER, //试卷
	QTI_JUDGMENT, //判断题
	QTI_FILL_IN_THE_BLANK, //填空题
	QTI_CONJUNCTIONS_INTO_SENTENCE, //连词成句
	QTI_SUBJECTIVE, //主观题Image + text 拍照或手写
	QTI_CHOICE_AND_FILL_BLACK, //选择填空
	QTI_CLOZE, //完型填空
	QTI_SORT, //排序
	QTI_LINE, //连线
	QTI_MUL_CH_ORDER, //多选排序
	QTI_TIAN, //田字格
	QTI_MUL_LINE, //多对多连线
	QTI_READING, //朗读
	QTI_DIGIT_DOUBLE_LOOK, //双图找茬
	QTI_DIGIT_WHACK_MOLE,
	QTI_DIGIT_WRITE, //推导演示类手写
	QTI_COMPOUND,
	QTI_LISTEN,//听力 跟读朗读单选题
	QTI_BOARD,//板书
	QTI_READ_AFTER, //录音跟读

	//资源包
	BPK_RES,

	//文档
	PPT,
	PPTX,
	DOC,
	DOCX,
	XLS,
	XLSX,
	PDF,
	TXT,
	
	//图片，音频，视频
	IMAGE,
	AUDIO,
	VIDEO,

	//手机文件
	DIRECTORY,
	IMAGE_LIST,

	//APK
	APK,

	//动态数学文件
	GGB,

	/**
	 * Catch-all for types not matched above. Inserting or reordering constants shifts every later
	 * ordinal(), so new ones are best appended before it.
	 */
	UNKNOWN
}
