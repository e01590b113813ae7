package com.syrirex.common

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs screen tasks on the main thread, showing [loading] while one runs and handing any failure to [error].
 */
abstract class UIViewModel : ViewModel() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _loading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> = _loading

    private val _error = MutableLiveData<Throwable>()
    val error: LiveData<Throwable> = _error

    fun launchTask(block: suspend CoroutineScope.() -> Unit): Job = scope.launch {
        _loading.value = true
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            _error.value = t
        } finally {
            _loading.value = false
        }
    }

    override fun onCleared() {
        scope.coroutineContext[Job]?.cancel()
    }
}
