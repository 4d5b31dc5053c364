// Stand-in for quickpermissions-kotlin (served by no registry): runs the callback once every permission is granted.
package com.livinglifetechway.quickpermissions_kotlin

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

fun FragmentActivity.runWithPermissions(vararg permissions: String, callback: () -> Unit) {
    if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) return callback()
    supportFragmentManager.beginTransaction().add(PermissionsFragment(arrayOf(*permissions), callback), null).commitNow()
}

class PermissionsFragment(private val permissions: Array<String>, private val callback: () -> Unit) : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermissions(permissions, 1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        requireFragmentManager().beginTransaction().remove(this).commit()
        // A denial here just drops the callback; the library by default shows a rationale dialog
        // first.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) callback()
    }
}
