/*
 * Edits an account profile kept only on the device. Four text fields are filled from the private
 * "raltavo" SharedPreferences and written back there on Save, after which the screen closes. The
 * RaltaVo ID is only displayed here and never written; it is read from the same preferences under
 * "my_raltavo_id", so another screen must store it first. The whole form sits in a ScrollView so
 * every field stays reachable on small screens or with the keyboard open.
 */
package com.raltavo.phase1

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class AccountActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any code that reads the account back must use this same preferences name and these keys,
        // or it will open a separate, empty store.
        val sp = getSharedPreferences("raltavo", MODE_PRIVATE)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }

        // A missing key yields the "" default, so a fresh install shows empty fields with their
        // hints; the elvis only satisfies getString's nullable return type.
        val nameField = EditText(this).apply { hint = "Name"; setText(sp.getString("account_name", "") ?: "") }
        val phoneField = EditText(this).apply { hint = "Phone number"; setText(sp.getString("account_phone", "") ?: "") }
        val emailField = EditText(this).apply { hint = "Email"; setText(sp.getString("account_email", "") ?: "") }
        val usernameField = EditText(this).apply { hint = "Username"; setText(sp.getString("account_username", "") ?: "") }
        val idLabel = TextView(this).apply {
            // With no stored ID, the label shows the fallback text instead of a blank value.
            text = "RaltaVo ID: " + (sp.getString("my_raltavo_id", null) ?: "(app kholne par banega — Main screen par wapas jao, phir yahan aao)")
            setTextSize(16f)
        }
        val saveBtn = Button(this).apply {
            text = "Save Account"
            setOnClickListener {
                // Each value is trimmed before saving, so " abc " is stored as "abc". apply()
                // writes asynchronously, and finish() does not wait for the disk write.
                sp.edit()
                    .putString("account_name", nameField.text.toString().trim())
                    .putString("account_phone", phoneField.text.toString().trim())
                    .putString("account_email", emailField.text.toString().trim())
                    .putString("account_username", usernameField.text.toString().trim())
                    .apply()
                Toast.makeText(this@AccountActivity, "Account save ho gaya", Toast.LENGTH_SHORT).show()
                finish()
            }
        }

        root.addView(TextView(this).apply { text = "My Account"; setTextSize(22f) })
        root.addView(nameField); root.addView(phoneField); root.addView(emailField); root.addView(usernameField)
        root.addView(idLabel); root.addView(saveBtn)
        root.addView(TextView(this).apply {
            text = "Note: Ye account sirf is phone par save hota hai. Koi server ya paid login nahi hai. RaltaVo ID doosre phone ko offline link par hello mein milti hai, taake mesh relay us tak message pahuncha sake."
        })
        setContentView(ScrollView(this).apply { addView(root) })
    }
}
