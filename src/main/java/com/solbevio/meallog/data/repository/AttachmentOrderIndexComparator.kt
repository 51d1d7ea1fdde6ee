/*
 * Gives a Comparator that places attachments by their orderIndex.
 */
package com.solbevio.meallog.data.repository

import com.solbevio.meallog.domain.model.Attachment

/**
 * This sorts ascending by orderIndex.
 */
class AttachmentOrderIndexComparator : Comparator<Attachment> {
    /**
     * Equal indexes return zero, leaving ties to the caller's sort.
     */
    override fun compare(a: Attachment, b: Attachment): Int =
        compareValues(
            a.orderIndex,
            b.orderIndex,
        )
}
