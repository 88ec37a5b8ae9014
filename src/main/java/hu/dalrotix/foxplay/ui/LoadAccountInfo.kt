package hu.dalrotix.foxplay.ui

import hu.dalrotix.foxplay.data.AccountInfo
import hu.dalrotix.foxplay.data.ContentSource

// Falls back to an all-default AccountInfo when the source fails.
internal suspend fun loadAccountInfo(source: ContentSource): AccountInfo =
    try { source.accountInfo() } catch (e: Exception) { AccountInfo() }
