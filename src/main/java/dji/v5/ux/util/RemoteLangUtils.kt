package dji.v5.ux.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import dji.open.pilot.base.manager.RemoteLanguage
import dji.open.pilot.client.manager.RemoteServerConfigManager
import dji.v5.utils.common.LogUtils
import java.util.Locale

/**
 * Client 端轻量多语言工具类，与远程服务端保持语言同步。
 *
 * 原理：
 *  - 监听 [RemoteServerConfigManager] 的语言变更，在收到变更后用对应 Locale 重建 Resources。
 *  - [getString] 优先从该 Resources 取字符串，从而实现即时切换。
 *  - 若语言尚未就绪（langResources == null），自动 fallback 到 Application 默认 Resources。
 *
 * 约定：
 *  - [langResources] 初始为 null，切换后替换为对应语言 Resources。
 *  - [getString] 同步方法。
 *
 * 使用方式：
 *   RemoteLangUtils.init(context)
 */
object RemoteLangUtils {

    private const val TAG = "RemoteLangUtils"

    /** Application Context，用于初始化和全类型资源回退 */
    private var appContext: Context? = null

    /** 当前语言快照，用于判断是否需要重建 Resources */
    private var currentLanguage: RemoteLanguage? = null

    /**
     * 实际取字符串使用的 Resources。
     * 初始为 null，收到语言变更后替换为对应语言的配置 Resources。
     */
    private var langResources: Resources? = null

    /** 语言变更监听 ID，用于取消订阅 */
    private var languageListenerId = -1



    /**
     * 初始化，可重复调用。
     */
    @JvmStatic
    fun init(context: Context) {
        // This must be set before onLanguageChanged runs below, or buildLangResources has no
        // context and returns null.
        appContext = context.applicationContext
        // 移除旧监听（防止重复 init 造成多次回调）
        if (languageListenerId != -1) {
            RemoteServerConfigManager.getInstance().removeLanguageObserver(languageListenerId)
        }
        // 同步当前语言资源（含 fallback 逻辑）
        onLanguageChanged(RemoteServerConfigManager.getInstance().currentLanguage)
        // The id is stored so the next init can remove this observer.
        languageListenerId = RemoteServerConfigManager.getInstance()
            .addLanguageObserver { language ->
                onLanguageChanged(language)
            }
        LogUtils.i(TAG, "RemoteLangUtils initialized")
    }

    /**
     * 获取当前语言，若未初始化或未收到服务端信息则返回 null。
     */
    @JvmStatic
    fun getCurrentLanguage(): RemoteLanguage? = currentLanguage

    /**
     * 根据资源 ID 获取字符串。
     * 优先使用当前语言 Resources，语言未就绪时自动 fallback 到 Application 默认 Resources。
     * 若二者均不可用或资源不存在则返回空字符串。
     */
    @JvmStatic
    fun getString(resId: Int): String {
        val res = langResources ?: appContext?.resources ?: return ""
        try {
            val str =  res.getString(resId)
                LogUtils.d(TAG, "getString: $resId success:  $str")
            return str
        }catch (e: Resources.NotFoundException){
            LogUtils.e(TAG, "getString: resId not found: $resId, ${e.message}")
            return ""
        }
    }

    // -------------------------------------------------------------------------
    // 内部逻辑
    // -------------------------------------------------------------------------

    private fun onLanguageChanged(language: RemoteLanguage?) {
        val tag = language?.tag ?: "null(fallback to default resources)"
        LogUtils.i(TAG, "onLanguageChanged: $tag")
        // null 时保持当前 langResources 不变
        if (language == null) return
        // Identity comparison: only the same instance skips the rebuild, so an equal but distinct
        // language object still rebuilds Resources.
        if (currentLanguage === language) return
        // currentLanguage is set before the build, so if the build falls back, the same instance
        // is not retried later.
        currentLanguage = language
        langResources = buildLangResources(language.locale)
    }

    /**
     * 基于指定 [locale] 构建 Resources。
     * 失败时 fallback 到 Application 默认 Resources。
     */
    private fun buildLangResources(locale: Locale): Resources? {
        // A null result leaves getString on the application Resources.
        val ctx = appContext ?: run {
            LogUtils.e(TAG, "buildLangResources: appContext is null, call init() first")
            return null
        }
        return try {
            // Copying keeps the application Configuration untouched; only the locale differs and
            // every other field is kept.
            val config = Configuration(ctx.resources.configuration)
            config.setLocale(locale)
            // A separate configuration context leaves the application's own Resources on their
            // original locale.
            val langCtx = ctx.createConfigurationContext(config)
            langCtx.resources
        } catch (e: Exception) {
            LogUtils.e(TAG, "buildLangResources failed for locale=$locale: ${e.message}")
            ctx.resources
        }
    }
}
