/*
 * Compose helpers that show the interface in a language the customer picks.
 * CustomerLanguageProvider places a CustomerStrings value into the composition and sets the layout
 * direction from its tag. CustomerText and CustomerLanguageButton read that value, so they must
 * sit inside a provider. The button opens a dialog that lists customerLanguages and passes the
 * chosen tag to onSelected. Labels, the check mark and the direction change only when a provider
 * later receives a different strings value.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

const val CUSTOMER_LANGUAGE_CHANGED = 90018
internal const val languageSetting = "vpnbox_customer_language"
/**
 * linkedMapOf keeps insertion order, so the dialog lists languages exactly in this order. Every
 * tag a CustomerStrings can carry must be a key here, because the button looks up the display name
 * with getValue.
 */
val customerLanguages = linkedMapOf(
    "ru" to "Русский", "en" to "English", "tg" to "Тоҷикӣ", "uz" to "Oʻzbekcha",
    "es" to "Español", "fr" to "Français", "de" to "Deutsch", "zh-Hans" to "简体中文", "ar" to "العربية",
)
/**
 * The default factory throws, so reading this outside CustomerLanguageProvider fails at
 * composition time. Because the local is static, providing a new value recomposes the whole
 * provided subtree, not only the readers.
 */
val LocalCustomerStrings = staticCompositionLocalOf<CustomerStrings> { error("Customer language is missing") }

@Composable
fun CustomerLanguageProvider(strings: CustomerStrings, content: @Composable () -> Unit) {
    // Only the tag "ar" switches to right-to-left; every other tag, including unknown ones, gets
    // left-to-right.
    CompositionLocalProvider(
        LocalCustomerStrings provides strings,
        LocalLayoutDirection provides if (strings.tag == "ar") LayoutDirection.Rtl else LayoutDirection.Ltr,
        content = content,
    )
}

/**
 * The text argument is a source key. It is passed through the current CustomerStrings, and the
 * returned string is what appears on screen.
 */
@Composable
fun CustomerText(
    text: String,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
) = Text(
    text = LocalCustomerStrings.current(text),
    color = color,
    fontSize = fontSize,
    fontWeight = fontWeight,
    style = style,
)

@Composable
fun CustomerLanguageButton(onSelected: (String) -> Unit) {
    val strings = LocalCustomerStrings.current
    val open = remember { mutableStateOf(false) }
    // getValue throws NoSuchElementException if strings.tag is not a key of customerLanguages. For
    // example, with tag "en" the title is the translated key followed by " · English".
    val title = strings("Язык") + " · " + customerLanguages.getValue(strings.tag)
    val source = remember { MutableInteractionSource() }
    // This must be the same source passed to IconButton below, or focus is never observed and the
    // outline never appears.
    val focused = source.collectIsFocusedAsState().value
    IconButton(
        onClick = { open.value = true },
        // Circle outline while the button has focus
        modifier = Modifier.semantics { contentDescription = title }
            .then(if (focused) Modifier.border(3.dp, MaterialTheme.colorScheme.onBackground, CircleShape) else Modifier),
        interactionSource = source,
    ) { Text("🌐", fontSize = 20.sp, fontWeight = FontWeight.SemiBold) }

    // OK and dismiss only close the dialog. A language is chosen only by tapping an item, which
    // calls onSelected first and then closes.
    if (open.value) AlertDialog(
        onDismissRequest = { open.value = false },
        confirmButton = { TextButton(onClick = { open.value = false }) { Text("OK") } },
        title = { CustomerText("Язык") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The current tag is marked twice, by a visible check mark and by the selected
                // semantics flag, so accessibility services report the same choice.
                customerLanguages.forEach { (tag, name) ->
                    DropdownMenuItem(
                        text = { Text(name) },
                        onClick = { onSelected(tag); open.value = false },
                        modifier = Modifier.semantics { selected = strings.tag == tag },
                        trailingIcon = { if (strings.tag == tag) Text("✓") },
                    )
                }
            }
        },
    )
}
