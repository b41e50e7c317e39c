// Stand-in for Play services' Task, which no reachable registry serves. It is complete when made,
// so each listener runs at once on the caller's thread.
package com.google.android.gms.tasks

class Task<T> private constructor(private val result: T?, private val exception: Exception?) {
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: (T) -> Unit) = apply { if (exception == null) listener(result as T) }
    fun addOnFailureListener(listener: (Exception) -> Unit) = apply { exception?.let(listener) }
    fun addOnCompleteListener(listener: (Task<T>) -> Unit) = apply { listener(this) }

    companion object {
        internal fun <T> of(work: () -> T): Task<T> =
            try { Task(work(), null) } catch (e: Exception) { Task(null, e) }
    }
}
