package com.example.myvpn

import androidx.activity.ComponentActivity

// SKELETON: replaced by the full activity (issue 5).
class MainActivity : ComponentActivity()
