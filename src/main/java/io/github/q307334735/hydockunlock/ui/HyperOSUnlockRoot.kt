/*
 * Builds the module's settings screen as one scrolling column of glass cards over a blurred
 * background image. Each stored preference is read once from Prefs into a remembered state, and
 * each control changes that state for an immediate redraw and also writes it back through Prefs.
 * Root, scope and launcher information starts as placeholders. A single LaunchedEffect on the IO
 * dispatcher fills it in, so the status card shows a checking text until hostInfo arrives. The
 * blur and transparency values feed the background image, the colour veil and LocalGlassAlpha. A
 * non-null diagnosis string opens a dialog drawn above the column.
 */
package io.github.q307334735.hydockunlock.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.github.q307334735.hydockunlock.R
import io.github.q307334735.hydockunlock.hook.HostInfo
import io.github.q307334735.hydockunlock.hook.HostKind
import io.github.q307334735.hydockunlock.ui.components.FloatingDockPreview
import io.github.q307334735.hydockunlock.ui.components.GlassPanel
import io.github.q307334735.hydockunlock.ui.components.LocalGlassAlpha
import io.github.q307334735.hydockunlock.ui.theme.HyDockTheme
import io.github.q307334735.hydockunlock.util.AboutInfo
import io.github.q307334735.hydockunlock.util.Diagnostics
import io.github.q307334735.hydockunlock.util.HostStatus
import io.github.q307334735.hydockunlock.util.ModuleScopes
import io.github.q307334735.hydockunlock.util.Prefs
import io.github.q307334735.hydockunlock.util.RootUtils

import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 重新读取桌面上报状态（读文件，在调用方线程）。 */
internal fun refreshHostStatus(hostStatus: MutableState<HostStatus.Info>) {
    // Assigning a new Info makes every composable that reads hostStatus.value recompose, so the
    // status card sees the whole new report as one value.
    hostStatus.value = HostStatus.read()
}

/**
 * 主界面：背景图 + 一列可滚动的玻璃卡片。
 */
@Composable
fun HyperOSUnlockRoot() {
    // ctx is captured by the click lambdas below for Prefs writes and intents. scope belongs to
    // this composition, so coroutines launched from it are cancelled when the screen leaves
    // composition.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // remember without keys reads Prefs only on the first composition. From then on the screen
    // draws from these states, not from Prefs, and every control that changes a state writes Prefs
    // itself.
    val themeMode = remember { mutableIntStateOf(Prefs.themeMode(ctx)) }
    val enabled = remember { mutableStateOf(Prefs.isEnabled(ctx)) }
    val maxCount = remember { mutableIntStateOf(Prefs.maxCount(ctx)) }
    val glassBg = remember { mutableIntStateOf(Prefs.glassBgPercent(ctx)) }
    val glassBlur = remember { mutableIntStateOf(Prefs.glassBgBlur(ctx)) }
    val glassPage = remember { mutableIntStateOf(Prefs.glassPagePercent(ctx)) }
    val glassDock = remember { mutableIntStateOf(Prefs.glassDockPercent(ctx)) }

    // Placeholder with every flag false and an empty message and hint. It is never shown as is,
    // because the status card waits for hostInfo, and hostInfo is set only after SettingsLoader
    // has returned.
    val rootStatus = remember {
        mutableStateOf(RootUtils.Status(false, false, false, false, null, null, false, false, "", ""))
    }
    val declaredScopes = remember { mutableStateOf(emptyList<String>()) }
    val scopeLabels = remember { mutableStateOf(emptyMap<String, String>()) }
    val hostInfo = remember { mutableStateOf<HostInfo?>(null) }
    val hostStatus = remember { mutableStateOf(HostStatus.empty) }
    // busy keeps the restart button disabled while true. diagnosis holds the report text, and null
    // means no dialog.
    val busy = remember { mutableStateOf(false) }
    val diagnosis = remember { mutableStateOf<String?>(null) }

    // With Unit as key the block runs once per entry into composition, not on every recomposition,
    // and a recreated activity loads again. The three steps run in order in one coroutine, which
    // is what lets the status card gate on hostInfo alone.
    LaunchedEffect(Unit) {
        // su 与 zip 读取都会阻塞，放到 IO 线程。
        withContext(Dispatchers.IO) {
            SettingsLoader(ctx, rootStatus, declaredScopes, scopeLabels)()
            hostInfo.value = HostInspection(ctx)()
            refreshHostStatus(hostStatus)
        }
    }

    // Because themeMode is read here, a chip tap recomposes the whole tree under the new theme at
    // once.
    HyDockTheme(themeMode.intValue) {
        Box(Modifier.fillMaxSize()) {
            // The stored integer is used directly as the blur radius in dp, e.g. 20 gives a 20 dp
            // blur. Compose applies Modifier.blur only on Android 12 and later; on older versions
            // the image stays sharp.
            Image(
                painter = painterResource(R.drawable.app_background),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().blur(glassBlur.intValue.dp),
            )
            // Surface-coloured veil over the image. The stored percentage becomes its alpha, e.g.
            // 40 gives 0.4.
            Box(
                Modifier.fillMaxSize()
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = glassBg.intValue / 100f))
            )
            // Card transparency for every Section below, as the stored percentage divided by 100.
            // The dock preview overrides it with its own value.
            CompositionLocalProvider(LocalGlassAlpha provides glassPage.intValue / 100f) {
                // systemBarsPadding comes before verticalScroll, so the insets stay fixed while
                // the content scrolls. The 16 dp padding after it belongs to the scrolled content.
                Column(
                    modifier = Modifier.fillMaxSize().systemBarsPadding()
                        .verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Column(Modifier.padding(horizontal = 4.dp)) {
                        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
                        Text(stringResource(R.string.app_subtitle), style = MaterialTheme.typography.bodyMedium)
                    }

                    Section {
                        Title(stringResource(R.string.status_title))
                        // Stays null until HostInspection has run inside the LaunchedEffect.
                        val info = hostInfo.value
                        if (info == null) {
                            Text(stringResource(R.string.status_checking))
                        } else {
                            val root = rootStatus.value
                            Line(stringResource(R.string.status_root_env), yesNo(root.rootEnvironment))
                            Line(stringResource(R.string.status_su), yesNo(root.rootGranted))
                            Line(stringResource(R.string.status_lsposed), yesNo(root.lsposedInstalled))
                            // Shows the host kind by its enum name plus the package version, e.g.
                            // "NATIVE_NO_DEX · 1.0".
                            Line(stringResource(R.string.status_host), "${info.kind} · ${info.packageVersionName}")
                            Text(root.message)
                            Text(root.hint, style = MaterialTheme.typography.bodySmall)
                            // The warning appears only for launchers classified as NATIVE_NO_DEX;
                            // unknown and Java launchers get none.
                            if (info.kind == HostKind.NATIVE_NO_DEX) {
                                Text(stringResource(R.string.native_warning), color = MaterialTheme.colorScheme.error)
                            }
                        }
                    }

                    Section {
                        val hs = hostStatus.value
                        Title("桌面上报")
                        // Three outcomes: no usable report, a fresh report, or one that has aged.
                        // The host tests show that a report whose pid is negative counts as not
                        // received.
                        Line("状态", if (!hs.seen) "未收到" else if (hs.fresh) "已上报 · 最新" else "已上报 · 已过期")
                        Line("进程", hs.pid.toString())
                        Line("底栏容量", hs.capacity.toString())
                        Line("文件", hs.path)
                        // The all-files access button is offered only while the status file cannot
                        // be read.
                        if (!hs.canRead) {
                            Button(onClick = { LauncherBridge.requestAllFilesAccess(ctx) }) { Text("授予所有文件访问权限") }
                        }
                        // busy is set before the coroutine starts, so the button disables on the
                        // next frame. Nothing in this composable sets busy back to false; that is
                        // left to RestartAction, which receives both busy and hostStatus.
                        Button(
                            enabled = !busy.value,
                            onClick = {
                                busy.value = true
                                scope.launch { RestartAction(ctx, busy, hostStatus)() }
                            },
                        ) { Text(stringResource(R.string.shortcut_restart_launcher)) }
                    }

                    Section {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Title(stringResource(R.string.item_enable))
                                Text(stringResource(R.string.item_enable_desc), style = MaterialTheme.typography.bodySmall)
                            }
                            // The switch updates the state for the redraw and saves at once. The
                            // screen tests show that Prefs.putBoolean also rewrites the bridge
                            // file, e.g. "enable=0".
                            Switch(checked = enabled.value, onCheckedChange = {
                                enabled.value = it
                                Prefs.putBoolean(ctx, Prefs.KEY_ENABLE, it)
                            })
                        }
                    }

                    Section {
                        // Nested provider: only the dock preview uses the dock transparency, while
                        // the surrounding card keeps the card value.
                        CompositionLocalProvider(LocalGlassAlpha provides glassDock.intValue / 100f) {
                            FloatingDockPreview(itemCount = maxCount.intValue)
                        }
                        // The preview reads maxCount, so it redraws at every drag step. Prefs
                        // clamps stored counts: the settings tests publish 20 as 12 and read 2
                        // back as 4.
                        PrefSlider("底栏图标上限", Prefs.KEY_MAX_COUNT, maxCount, Prefs.MIN_MAX_COUNT, Prefs.MAX_MAX_COUNT)
                    }

                    Section {
                        Title("作用域")
                        // One line per package in the declared scope list. The label falls back to
                        // the package name when no display name was loaded. Whether the package is
                        // installed is asked again on each recomposition of this card.
                        for (pkg in declaredScopes.value) {
                            val installed = ModuleScopes.isInstalled(ctx, pkg)
                            Line(scopeLabels.value[pkg] ?: pkg, "$pkg · " + if (installed) "已安装" else "未安装")
                        }
                    }

                    Section {
                        Item(stringResource(R.string.item_lsposed), stringResource(R.string.item_lsposed_desc)) {
                            LauncherBridge.openLsposed(ctx)
                        }
                    }

                    Section {
                        Item(stringResource(R.string.item_diagnose), stringResource(R.string.item_diagnose_desc)) {
                            // The report is built on the IO dispatcher. withContext then returns
                            // to the scope's main dispatcher to store it, which opens the dialog
                            // below. Each tap starts a fresh build.
                            scope.launch { diagnosis.value = withContext(Dispatchers.IO) { Diagnostics.build(ctx) } }
                        }
                    }

                    Section {
                        Title(stringResource(R.string.group_appearance))
                        Text(stringResource(R.string.item_theme_mode))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Exactly one chip is selected: the one whose mode equals themeMode. A
                            // tap changes the state, which rethemes the screen at once, and stores
                            // the mode.
                            listOf(
                                Prefs.THEME_FOLLOW to R.string.theme_follow,
                                Prefs.THEME_LIGHT to R.string.theme_light,
                                Prefs.THEME_DARK to R.string.theme_dark,
                            ).forEach { (mode, label) ->
                                FilterChip(
                                    selected = themeMode.intValue == mode,
                                    onClick = {
                                        themeMode.intValue = mode
                                        Prefs.putInt(ctx, Prefs.KEY_THEME_MODE, mode)
                                    },
                                    label = { Text(stringResource(label)) },
                                )
                            }
                        }
                        // Each slider changes its state while dragging and saves on release. Prefs
                        // applies its own bounds when reading, e.g. a stored card value of 5 reads
                        // back as 15, and a blur of 90 reads back as MAX_BG_BLUR.
                        PrefSlider("背景透明度", Prefs.KEY_GLASS_BG, glassBg, Prefs.MIN_GLASS_ALPHA, Prefs.MAX_GLASS_ALPHA)
                        PrefSlider("卡片透明度", Prefs.KEY_GLASS_PAGE, glassPage, Prefs.MIN_GLASS_ALPHA, Prefs.MAX_GLASS_ALPHA)
                        PrefSlider("底栏透明度", Prefs.KEY_GLASS_DOCK, glassDock, Prefs.MIN_GLASS_ALPHA, Prefs.MAX_GLASS_ALPHA)
                        PrefSlider("背景模糊", Prefs.KEY_GLASS_BG_BLUR, glassBlur, Prefs.MIN_BG_BLUR, Prefs.MAX_BG_BLUR)
                    }

                    Section {
                        Title("关于")
                        Text("${AboutInfo.AUTHOR} · ${AboutInfo.AUTHOR_DESC}")
                        AboutInfo.AUTHOR_LINKS.forEach { (label, url) -> Link(label, url) }
                        Text(AboutInfo.SPONSOR_INTRO, style = MaterialTheme.typography.bodySmall)
                        AboutInfo.QR_CODES.forEach { qr ->
                            Text(qr.label)
                            Text(qr.hint, style = MaterialTheme.typography.bodySmall)
                            // Looks up the QR drawable by name at runtime. getIdentifier returns 0
                            // when no drawable of that name is packaged, and then the pending text
                            // takes the image's place.
                            val id = ctx.resources.getIdentifier(qr.drawableName, "drawable", ctx.packageName)
                            if (id != 0) {
                                Image(painterResource(id), contentDescription = qr.label, modifier = Modifier.size(160.dp))
                            } else {
                                Text(AboutInfo.QR_PENDING)
                            }
                        }
                        AboutInfo.SPONSOR_ITEMS.forEach { (label, url) -> Link(label, url) }
                        Text(AboutInfo.THANKS, style = MaterialTheme.typography.bodySmall)
                        AboutInfo.TRIBUTES.forEach { Link(it.name, it.url) }
                    }

                    Text(
                        stringResource(R.string.footer),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    )
                }
            }

            // The dialog lasts as long as diagnosis is non-null. Dismissing and the close button
            // both set it to null, while copying leaves it open.
            diagnosis.value?.let { text ->
                val label = stringResource(R.string.item_diagnose)
                AlertDialog(
                    onDismissRequest = { diagnosis.value = null },
                    title = { Text(label) },
                    text = { Text(text, Modifier.verticalScroll(rememberScrollState())) },
                    confirmButton = {
                        TextButton(onClick = { LauncherBridge.copyToClipboard(ctx, label, text) }) {
                            Text(stringResource(R.string.diagnose_copy))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { diagnosis.value = null }) { Text(stringResource(R.string.diagnose_close)) }
                    },
                )
            }
        }
    }
}

/**
 * One card: a full-width GlassPanel with 16 dp inner padding whose children stack with 6 dp gaps.
 */
@Composable
private fun Section(content: @Composable ColumnScope.() -> Unit) {
    GlassPanel(Modifier.fillMaxWidth(), contentPadding = PaddingValues(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

@Composable
private fun Title(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium)
}

/**
 * The label takes all remaining width through weight, which pushes the value to the end of the
 * row.
 */
@Composable
private fun Line(label: String, value: String) {
    Row {
        Text(label, Modifier.weight(1f))
        Text(value)
    }
}

/**
 * The whole width of the title and description is the click target, not just the text.
 */
@Composable
private fun Item(title: String, desc: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Title(title)
        Text(desc, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The about-link test expects the URL handed to LauncherBridge.openUrl to leave as an ACTION_VIEW
 * intent.
 */
@Composable
private fun Link(label: String, url: String) {
    val ctx = LocalContext.current
    TextButton(onClick = { LauncherBridge.openUrl(ctx, url) }) { Text(label) }
}

/** 滑块：拖动时即时生效，松手后写回 Prefs。 */
@Composable
private fun PrefSlider(label: String, key: String, state: MutableIntState, min: Int, max: Int) {
    val ctx = LocalContext.current
    Text("$label：${state.intValue}")
    // steps = max - min - 1 gives one stop per integer, e.g. 4..12 gives 7 inner steps and nine
    // positions. roundToInt keeps the state integral during drags.
    Slider(
        value = state.intValue.toFloat(),
        onValueChange = { state.intValue = it.roundToInt() },
        valueRange = min.toFloat()..max.toFloat(),
        steps = max - min - 1,
        onValueChangeFinished = { Prefs.putInt(ctx, key, state.intValue) },
        modifier = Modifier.padding(horizontal = 4.dp),
    )
}

/**
 * Chinese yes/no label for the boolean status lines.
 */
private fun yesNo(b: Boolean): String = if (b) "是" else "否"
