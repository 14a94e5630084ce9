/*
 * Holds the fixed icon, label and button contents for the AI quick-add screen as top-level lambda
 * values. Each lambda is created once, so the same instance is passed into composable slots on
 * every recomposition. The values typed RowScope.() -> Unit fill button content slots, which lay
 * their children out in a row. The rest fill plain icon, label or text slots.
 */
package codes.tashif.paisa.ui.quickadd

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ui.theme.spacing

/**
 * The null content description marks the icon as decorative for accessibility. It is sized to the
 * suggestion-chip icon default so it matches a chip's leading icon.
 */
internal val aiIcon: @Composable () -> Unit = {
                Icon(
                    imageVector = Icons.Rounded.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.size(SuggestionChipDefaults.IconSize),
                )
            }

/**
 * The description is what screen readers announce, because this icon carries its action without
 * any visible text.
 */
internal val addPhotosIcon: @Composable () -> Unit = {
                Icon(
                    Icons.Rounded.AddPhotoAlternate,
                    contentDescription = "Add photos",
                )
            }

/**
 * Like the photos icon, it has a description because nothing else names the action.
 */
internal val addFileIcon: @Composable () -> Unit = {
                Icon(
                    Icons.Rounded.AttachFile,
                    contentDescription = "Add a PDF or file",
                )
            }

/**
 * Icon, spacer and text sit side by side in the row the button provides. The icon has no
 * description because the Draft text already names the action. The gap comes from the theme's
 * spacing scale.
 */
internal val draftButtonContent: @Composable RowScope.() -> Unit = {
                Icon(
                    Icons.Rounded.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(modifier = Modifier.width(MaterialTheme.spacing.smaller))
                Text("Draft", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            }

/**
 * This is text only in the default style, unlike the semibold Draft content.
 */
internal val setUpAiButtonContent: @Composable RowScope.() -> Unit = {
                    Text("Set up AI")
                }

/**
 * The description says where the back action leads, not just that it goes back.
 */
internal val backIcon: @Composable () -> Unit = {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back to your note")
            }

internal val changeSomethingText: @Composable () -> Unit = {
                        Text("Ask AI to change something")
                    }

/**
 * This decorative icon keeps the Icon default size, unlike aiIcon, which is shrunk to the chip
 * icon size.
 */
internal val autoAwesomeIcon: @Composable () -> Unit = {
                            Icon(
                                Icons.Rounded.AutoAwesome, contentDescription = null,
                            )
                        }

/**
 * The send icon is described as the action it triggers, because it shows no text of its own.
 */
internal val askAiSendIcon: @Composable () -> Unit = {
                        Icon(
                            Icons.AutoMirrored.Rounded.Send,
                            contentDescription = "Ask AI",
                        )
                    }

/**
 * Each label is plain unstyled text, which leaves the styling to the slot it fills.
 */
internal val amountLabel: @Composable () -> Unit = { Text("Amount") }

internal val titleLabel: @Composable () -> Unit = { Text("Title") }

internal val noteLabel: @Composable () -> Unit = { Text("Note") }

/**
 * This has the same icon, gap and text shape as the Draft content. The difference is a fixed 4.dp
 * gap instead of the theme spacing, and default text weight.
 */
internal val removeButtonContent: @Composable RowScope.() -> Unit = {
                Icon(
                    Icons.Rounded.DeleteOutline, contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(4.dp))
                Text("Remove")
            }

internal val doneButtonContent: @Composable RowScope.() -> Unit = {
                Text("Done")
            }
