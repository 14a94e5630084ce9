/*
 * Runs the first-launch setup wizard: a saved index picks an entry of setupSteps, and that index
 * drives the top bar, the animated step body and the bottom buttons together. Settings flow in
 * from the view model's state and step choices flow back through its setters, so each body shows
 * the stored value as soon as it changes. Moving forward goes through goNext, which finishes the
 * wizard instead of moving past the last step. Finishing, whether by Skip, the last Continue or
 * the done step, always goes through complete, which saves the outcome before handing control to
 * onFinished.
 */
package codes.tashif.paisa.ui.onboarding

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.platform.PlatformBackHandler
import codes.tashif.paisa.ui.sms.SmsPermissions
import codes.tashif.paisa.ui.sms.smsImportSupported
import codes.tashif.paisa.ui.theme.spacing

/**
 * The steps of the guided setup wizard. The SMS import step is left out where the platform
 * can't import SMS.
 *
 * The top bar carries back, an overall progress bar and Skip-all.
 */
private val setupSteps: List<SetupStep> = SetupStep.entries.filter {
    // Keeps every entry in enum order, dropping SMS only when import is unsupported, so stepIndex
    // indexes this filtered list and not enum ordinals; with SMS dropped, the step after it moves
    // down one index.
    it != SetupStep.SMS || smsImportSupported
}

@Composable
fun OnboardingScreen(
    onFinished: () -> Unit = {},
    onRestoreBackup: (() -> Unit)? = null,
    viewModel: OnboardingViewModel = koinViewModel(),
) {
    val settings by viewModel.settings.collectAsState()
    val haptics = rememberHaptics()

    // Step position survives configuration changes and process recreation.
    var stepIndex by rememberSaveable { mutableIntStateOf(0) }
    // goNext and goBack keep stepIndex within 0..lastIndex, so this lookup stays in range.
    val step = setupSteps[stepIndex]

    // Null exactly when smsImportSupported is false, which is also exactly when SMS is missing
    // from setupSteps.
    val permissions = if (smsImportSupported) rememberSetupSmsPermissions() else null

    // The view model gets the choice before onFinished runs. Skip and the final Continue pass
    // null; only the done step passes its own value.
    val complete: (smsOn: String?) -> Unit = { smsChoice ->
        haptics.confirm()
        viewModel.completeOnboarding(smsChoice)
        onFinished()
    }
    // With five steps, lastIndex is 4: Next at index 3 moves to 4, and Next at index 4 calls
    // complete(null) instead of going to 5.
    val goNext: () -> Unit = {
        haptics.click()
        if (stepIndex < setupSteps.lastIndex) stepIndex++ else complete(null)
    }
    // Stops at 0 and plays no haptic, unlike goNext.
    val goBack = {
        if (stepIndex > 0) stepIndex--
    }
    /** Back walks steps first; at the welcome it exits the wizard like any escape-able form. */
    PlatformBackHandler(enabled = stepIndex > 0, onBack = goBack)

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            Column(modifier = Modifier.widthIn(max = 600.dp).fillMaxSize()) {
                // The welcome step has no top bar, so there is no back, progress or Skip on it.
                if (step != SetupStep.WELCOME) {
                    // Progress is the index over the last index: with five steps, index 2 shows
                    // 0.5 and the done step shows 1.0. Skip is null on the done step, so only back
                    // is offered there.
                    SetupTopBar(
                        progress = stepIndex.toFloat() / setupSteps.lastIndex,
                        onBack = goBack,
                        onSkip = if (step != SetupStep.DONE) ({ complete(null) }) else null,
                    )
                }

                // The slide direction comes from comparing indices: moving forward, new content
                // enters from a quarter width to the right while the old leaves to the left, and
                // going back mirrors this.
                AnimatedContent(
                    targetState = stepIndex,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    transitionSpec = {
                        val forward = targetState > initialState
                        (slideInHorizontally { if (forward) it / 4 else -it / 4 } + fadeIn()) togetherWith
                            (slideOutHorizontally { if (forward) -it / 4 else it / 4 } + fadeOut())
                    },
                    label = "setup_step",
                ) { targetIndex ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = MaterialTheme.spacing.large)
                            .padding(bottom = MaterialTheme.spacing.medium),
                    ) {
                        // Uses targetIndex, not step, so during a transition the outgoing pane
                        // keeps drawing its own step rather than the new one.
                        when (setupSteps[targetIndex]) {
                            SetupStep.WELCOME -> WelcomeStep()
                            SetupStep.CURRENCY -> CurrencyStep(
                                current = settings?.currency,
                                onPick = { haptics.tick(); viewModel.setCurrency(it) },
                            )
                            // Falls back to "system" while settings is still null, before the
                            // first value arrives.
                            SetupStep.LOOK -> LookStep(
                                modeRaw = settings?.themeMode ?: "system",
                                palette = settings?.colorPalette,
                                onModeChange = viewModel::setThemeMode,
                                onPaletteChange = viewModel::setPalette,
                            )
                            // permissions is never null here, because SMS appears in setupSteps
                            // only when permissions was created.
                            SetupStep.SMS -> permissions?.let { SmsStep(it) }
                            // Whatever DoneStep passes becomes the smsOn argument saved by
                            // completeOnboarding.
                            SetupStep.DONE -> DoneStep(onFinish = { complete(it) })
                        }
                    }
                }

                // quiet needs granted to be exactly false, so a null permissions leaves it false.
                // The restore callback stays null when not supplied; otherwise a click haptic is
                // added before it runs.
                SetupButtons(
                    step = step,
                    quiet = step == SetupStep.SMS && permissions?.granted == false,
                    onNext = goNext,
                    onRestoreBackup = onRestoreBackup?.let { take -> { haptics.click(); take() } },
                )
            }
        }
    }
}

@Composable
private fun SetupTopBar(progress: Float, onBack: () -> Unit, onSkip: (() -> Unit)?) {
    // Eases the bar between step fractions instead of jumping to each new value.
    val animatedProgress by animateFloatAsState(progress, label = "setup_progress")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = MaterialTheme.spacing.small,
                vertical = MaterialTheme.spacing.extraSmall,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
        // The empty drawStopIndicator draws nothing at the track's end, leaving just the rounded
        // bar.
        LinearProgressIndicator(
            progress = { animatedProgress },
            modifier = Modifier
                .weight(1f)
                .height(6.dp)
                .clip(CircleShape),
            drawStopIndicator = {},
        )
        // The minimum width holds the slot open even when Skip is absent, so the progress bar
        // keeps the same length on the done step.
        Box(modifier = Modifier.widthIn(min = 72.dp), contentAlignment = Alignment.CenterEnd) {
            if (onSkip != null) {
                TextButton(onClick = onSkip) {
                    Text("Skip", style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
}

@Composable
private fun SetupButtons(
    step: SetupStep,
    /** True when "Continue" is the *secondary* path (the SMS step with permissions withheld). */
    quiet: Boolean,
    onNext: () -> Unit,
    onRestoreBackup: (() -> Unit)?,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = MaterialTheme.spacing.large)
            .padding(bottom = MaterialTheme.spacing.medium),
        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
    ) {
        // When quiet, the outlined style and longer label make Continue the secondary choice,
        // leaving the permission request in the body as the main path.
        if (quiet) {
            OutlinedButton(
                onClick = onNext,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = MaterialTheme.shapes.extraLarge,
            ) { Text("Continue without importing") }
        } else {
            Button(
                onClick = onNext,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = MaterialTheme.shapes.extraLarge,
            ) {
                // Only the first and last steps get their own labels; every middle step reads
                // "Continue".
                Text(
                    text = when (step) {
                        SetupStep.WELCOME -> "Get started"
                        SetupStep.DONE -> "Go to Paisa"
                        else -> "Continue"
                    },
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
        // Only on the welcome step, as a secondary path.
        if (step == SetupStep.WELCOME && onRestoreBackup != null) {
            OutlinedButton(
                onClick = onRestoreBackup,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = MaterialTheme.shapes.extraLarge,
            ) { Text("Restore from a backup") }
        }
    }
}

/** Heading block for a step body. */
@Composable
internal fun StepHeading(title: String, body: String) {
    // The spacers and texts are emitted straight into the caller's layout, without a container of
    // their own, so they stack inside the step's scrolling column.
    Spacer(Modifier.height(MaterialTheme.spacing.medium))
    Text(
        text = title,
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(MaterialTheme.spacing.smaller))
    Text(
        text = body,
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(MaterialTheme.spacing.large))
}

/** A themed glyph badge for a step. */
@Composable
internal fun StepIcon(icon: ImageVector, container: Color, content: Color, size: Dp = 44.dp) {
    // The glyph is half the badge size, so the default 44 dp badge holds a 22 dp icon; its content
    // description is null, so screen readers skip it.
    Surface(
        modifier = Modifier.size(size),
        shape = MaterialTheme.shapes.medium,
        color = container,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(size * 0.5f),
                tint = content,
            )
        }
    }
}
