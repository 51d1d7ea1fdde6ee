/*
 * Lists the three media kinds an Attachment can be.
 */
package com.solbevio.meallog.domain.model

enum class AttachmentKind { IMAGE, AUDIO, VIDEO }
