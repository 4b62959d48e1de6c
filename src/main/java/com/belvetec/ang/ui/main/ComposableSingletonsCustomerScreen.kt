/*
 * Holds the fixed text and icon pieces of the customer screen as top-level composable lambdas,
 * each built once and reused on every recomposition. Each piece draws through CustomerText or a
 * Material3 Icon. The lambda's receiver type shows which slot it fits: RowScope for button
 * content, ColumnScope for card content, and no receiver for text field labels and ListItem parts.
 * The two card lambdas put together the smaller headline, icon and chevron pieces declared further
 * down.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R

/**
 * Takes no receiver, so it fits a slot typed as a plain composable, such as a text field label.
 */
internal val loginFieldLabel: @Composable () -> Unit = {
        CustomerText("Email или логин")
    }

internal val passwordFieldLabel: @Composable () -> Unit = {
        CustomerText("Пароль VPNBox")
    }

internal val emailFieldLabel: @Composable () -> Unit = {
        CustomerText("Email")
    }

internal val emailCodeFieldLabel: @Composable () -> Unit = {
        CustomerText("Код из письма")
    }

/**
 * The RowScope receiver matches a button content slot. CustomerText is called with no
 * scope-specific modifier, so the text takes the row's default layout.
 */
internal val updateAvailableButtonContent: @Composable RowScope.() -> Unit = {
        CustomerText("Доступна новая версия · Обновить")
    }

internal val checkConnectionButtonContent: @Composable RowScope.() -> Unit = {
        CustomerText("Проверить связь")
    }

internal val connectionHelpButtonContent: @Composable RowScope.() -> Unit = {
        CustomerText("Помощь с подключением")
    }

internal val countrySelectionLabel: @Composable () -> Unit = {
        CustomerText("Выбор страны")
    }

/**
 * Passes 24.sp so this chevron draws larger than the list chevrons, which keep CustomerText's
 * default size.
 */
internal val countrySelectionChevron: @Composable () -> Unit = {
        CustomerText("›", fontSize = 24.sp)
    }

internal val contactSupportButtonContent: @Composable RowScope.() -> Unit = {
        CustomerText("Написать в поддержку")
    }

/**
 * Has the same text as the screen's login label but is its own lambda instance, so either one can
 * be changed without affecting the other.
 */
internal val dialogLoginFieldLabel: @Composable () -> Unit = {
        CustomerText("Email или логин")
    }

internal val dialogPasswordFieldLabel: @Composable () -> Unit = {
        CustomerText("Пароль VPNBox")
    }

internal val emailSignInButtonContent: @Composable RowScope.() -> Unit = {
        CustomerText("Войти по почте")
    }

internal val dialogEmailFieldLabel: @Composable () -> Unit = {
        CustomerText("Email")
    }

internal val dialogEmailCodeFieldLabel: @Composable () -> Unit = {
        CustomerText("Код из письма")
    }

internal val requestNewCodeButtonContent: @Composable RowScope.() -> Unit = {
        CustomerText("Запросить новый код")
    }

internal val loginSignInButtonContent: @Composable RowScope.() -> Unit = {
        CustomerText("Войти по логину")
    }

internal val checkSubscriptionButtonContent: @Composable RowScope.() -> Unit = {
        CustomerText("Проверить подписку")
    }

internal val signOutButtonContent: @Composable RowScope.() -> Unit = {
        CustomerText("Выйти из аккаунта")
    }

internal val toConnectionButtonContent: @Composable RowScope.() -> Unit = {
        CustomerText("К подключению")
    }

/**
 * Reads helpItemHeadline, helpItemIcon and helpItemChevron only when the lambda runs, not when
 * this property is set up. That is why they can be declared later in the file, even though
 * top-level properties are initialized in source order.
 */
internal val helpCardContent: @Composable ColumnScope.() -> Unit = {
        ListItem(
            headlineContent = helpItemHeadline,
            leadingContent = helpItemIcon,
            trailingContent = helpItemChevron
        )
    }

internal val helpItemHeadline: @Composable () -> Unit = {
        CustomerText("Помощь и поддержка")
    }

/**
 * The null content description marks the icon as decorative, so accessibility services read only
 * the headline text beside it.
 */
internal val helpItemIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_feedback_24dp),
            contentDescription = null
        )
    }

internal val helpItemChevron: @Composable () -> Unit = {
        CustomerText("›")
    }

internal val shareItemHeadline: @Composable () -> Unit = {
        CustomerText("Поделиться VPNBox")
    }

internal val shareItemIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_share_24dp),
            contentDescription = null
        )
    }

internal val shareItemChevron: @Composable () -> Unit = {
        CustomerText("›")
    }

/**
 * Built the same way as helpCardContent. It can come after its three parts, but it would work
 * before them too, because they are read only when the lambda runs.
 */
internal val shareCardContent: @Composable ColumnScope.() -> Unit = {
        ListItem(
            headlineContent = shareItemHeadline,
            leadingContent = shareItemIcon,
            trailingContent = shareItemChevron
        )
    }

internal val aboutButtonContent: @Composable RowScope.() -> Unit = {
        CustomerText("О приложении и лицензии")
    }
