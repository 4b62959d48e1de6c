/*
 * Builds TV-friendly Compose pieces: a modifier that turns D-pad up/down into focus moves, a
 * button that shows focus with a thick border, and a subscription label built from a JSON object.
 * TvAction and subscriptionLabel both go through CustomerText and CustomerStrings for text.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import org.json.JSONObject

// D-pad up/down moves focus between fields; both press and release are consumed.
@Composable
fun Modifier.tvFieldNavigation(): Modifier {
    val focusManager = LocalFocusManager.current
    // Keyed on focusManager, so the lambda is rebuilt only when the focus manager changes, not on
    // every recomposition.
    val handler = remember(focusManager) {
        { event: androidx.compose.ui.input.key.KeyEvent ->
            when (event.nativeKeyEvent.keyCode) {
                android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Focus moves only on the press, so one key tap moves one field; returning
                    // true for the release too keeps the release from reaching other handlers.
                    if (event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN) focusManager.moveFocus(FocusDirection.Next)
                    true
                }
                android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                    if (event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN) focusManager.moveFocus(FocusDirection.Previous)
                    true
                }
                else -> false
            }
        }
    }
    // The preview pass runs before focused children such as text fields see the key, so they
    // cannot use up/down themselves.
    return onPreviewKeyEvent(handler)
}

@Composable
fun TvAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    selected: Boolean = false,
) {
    // This one remembered source goes to Button and feeds the focus state, so the border tracks
    // the button's real focus.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val scheme = MaterialTheme.colorScheme
    val colors = ButtonDefaults.buttonColors(
        containerColor = when {
            // When both primary and selected are true, primary's colors win.
            primary -> scheme.primary
            selected -> scheme.secondaryContainer
            else -> scheme.surface
        },
        contentColor = when {
            primary -> scheme.onPrimary
            selected -> scheme.onSecondaryContainer
            else -> scheme.onSurface
        },
        disabledContainerColor = scheme.surfaceVariant,
        disabledContentColor = scheme.onSurfaceVariant,
    )
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = colors,
        border = if (focused) BorderStroke(4.dp, scheme.onBackground) else null,
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp),
        interactionSource = interactionSource,
    ) {
        CustomerText(text, fontSize = if (primary) 30.sp else 24.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * optBoolean gives false for a missing "active" key, so a missing or inactive flag yields the
 * pick-a-subscription text.
 */
fun subscriptionLabel(info: JSONObject, strings: CustomerStrings): String {
    if (!info.optBoolean("active")) return strings("Выберите подписку")
    val base = if (info.optBoolean("trial")) "Пробный доступ" else "Подписка активна"
    val status = strings(base)
    val expires = info.optString("expires")
    // optString gives "" for a missing "expires" key, so the status is shown without a date.
    if (expires.isEmpty()) return status
    // Falls back to the raw value when the date cannot be parsed
    val formatted = runCatching {
        // LocalDate.parse accepts only ISO yyyy-MM-dd text; a valid value is shown in the LONG
        // date style of strings.locale.
        LocalDate.parse(expires).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(strings.locale))
    }.getOrDefault(expires)
    // {0} takes the localized status and {1} the formatted or raw expiry.
    return strings.format("{0} до {1}", status, formatted)
}
