package io.github.q307334735.hydockunlock.util

/**
 * "关于"页面的集中内容：作者信息、收款码、赞助链接、鸣谢名单。
 */
object AboutInfo {

    /** 作者标识。 */
    const val AUTHOR = "示例作者."

    /** 作者简介，紧随作者名展示。 */
    const val AUTHOR_DESC = "HyperOS 桌面模块开发者"

    /** 收款码尚未提供时的占位文案。 */
    const val QR_PENDING = "收款码待补充"

    /** 作者入口（标签 to 链接）。 */
    val AUTHOR_LINKS: List<Pair<String, String>> = listOf(
        "爱发电主页" to "https://sponsor.example/a/author",
        "邮箱" to "mailto:author@mail.example",
    )

    /** 赞助说明。 */
    const val SPONSOR_INTRO =
        "本模块完全免费、无广告、不收集任何数据。如果它让你的桌面更顺手，欢迎随意赞助一杯咖啡。"

    /** 鸣谢。 */
    const val THANKS =
        "感谢 LSPosed 提供 HyperOS Runtime 原生模块机制，感谢每一位反馈问题的用户。"

    /** 收款码定义。 */
    val QR_CODES: List<QrCode> = listOf(
        QrCode(
            label = "微信赞赏码",
            hint = "微信扫一扫，或长按图片识别",
            drawableName = "wechat_reward",
        ),
        QrCode(
            label = "支付宝收款码",
            hint = "支付宝扫一扫，或长按图片识别",
            drawableName = "alipay_reward",
        ),
    )

    /** 赞助平台入口（标签 to 链接）。 */
    val SPONSOR_ITEMS: List<Pair<String, String>> = listOf(
        "爱发电" to "https://sponsor.example/a/author",
    )

    /** 鸣谢条目：名称与主页链接。 */
    data class Credit(val name: String, val url: String = "")

    /** 致敬名单。 */
    val TRIBUTES: List<Credit> = listOf(
        Credit("HyperCeiler", "https://github.com/ReChronoRain/HyperCeiler"),
        Credit("酷安@示例用户", "https://community.example/u/10001"),
    )

    /** 别名，内容与 TRIBUTES 一致。 */
    val SPECIAL_THANKS: List<Credit> = TRIBUTES

    /** 收款码条目。drawableName 是 res/drawable 下不带扩展名的文件名。 */
    data class QrCode(
        val label: String,
        val hint: String,
        val drawableName: String,
    )
}
