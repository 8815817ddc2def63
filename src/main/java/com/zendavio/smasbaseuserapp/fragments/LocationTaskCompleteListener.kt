package com.zendavio.smasbaseuserapp.fragments

import android.location.Location
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class LocationTaskCompleteListener(private val onCompletion: (Location) -> Unit) : OnCompleteListener<Location> {
  override fun onComplete(task: Task<Location>) {
    // A failed task's result throws, so it is read only on success. Failed tasks and null
    // locations are dropped, so the callback never receives null.
    val result = if (task.isSuccessful) task.result else null
    if (result != null)
      onCompletion(result)
  }
}
