package com.solbevio.meallog.data.repository

import com.solbevio.meallog.domain.model.Attachment

/**
 * This sorts ascending by orderIndex. Any element that isn't an Attachment throws
 * ClassCastException.
 */
class AttachmentOrderIndexComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as Attachment).orderIndex,
            (b as Attachment).orderIndex,
        )
}
