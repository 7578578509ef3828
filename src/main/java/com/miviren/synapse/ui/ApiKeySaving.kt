/*
 * Validates and encrypts a user-entered API key, stores it as a new ApiKeyConfigEntity and reports
 * the outcome through onResult.
 */
package com.miviren.synapse.ui

import com.miviren.synapse.data.local.ApiKeyConfigEntity
import java.util.UUID

internal suspend fun SynapseViewModel.saveApiKeyEntry(
    providerName: String,
    displayName: String,
    baseUrl: String,
    modelName: String,
    rawKey: String,
    setAsDefault: Boolean,
    onResult: (Boolean, String) -> Unit
) {
    // A key made only of whitespace is rejected before encryption.
    if (rawKey.isBlank()) {
        onResult(false, "API key cannot be empty")
        return
    }
    // addApiKey stores the value as given, so it is encrypted here once.
    val encrypted = secureKeyManager.encrypt(rawKey.trim()) ?: return onResult(false, "Encryption failure")
    // A fresh random id means each save adds a new entry, and a blank displayName falls back to
    // the provider name plus " Key".
    val entity = ApiKeyConfigEntity(
        id = UUID.randomUUID().toString(),
        provider = providerName,
        nickname = displayName.ifBlank { "$providerName Key" },
        apiKey = encrypted,
        baseUrl = baseUrl.trim(),
        modelName = modelName.trim(),
        isActive = setAsDefault,
        lastStatus = "Saved"
    )
    repository.addApiKey(entity)
    onResult(true, "Key saved successfully")
}
