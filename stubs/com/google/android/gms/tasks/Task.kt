// Stand-in for Play services' Task: a task that is already complete when it is handed out, so each
// listener runs as it is added.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> internal constructor(private val result: Result<T>) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        // Called inline; Play services posts listeners to the main thread instead.
        result.onSuccess { listener.onSuccess(it) }
        return this
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }

    companion object {
        fun <T> of(block: () -> T): Task<T> = Task(runCatching(block))
    }
}
