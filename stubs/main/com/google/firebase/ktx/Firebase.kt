/* Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics-ktx), which no registry here serves: only the members the app calls. */
package com.google.firebase.ktx

object Firebase
