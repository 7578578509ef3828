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
    // Whitespace-only keys are rejected before anything is stored.
    if (rawKey.isBlank()) {
        onResult(false, "API key cannot be empty")
        return
    }
    val entity = ApiKeyConfigEntity(
        id = UUID.randomUUID().toString(),
        providerName = providerName,
        displayName = displayName.ifBlank { "$providerName Key" },
        encryptedKey = rawKey.trim(),
        baseUrl = baseUrl.trim(),
        modelName = modelName.trim(),
        isActive = setAsDefault,
        healthStatus = "Saved"
    )
    repository.addApiKey(entity)
    onResult(true, "Key saved successfully")
}
