package com.example.myvpn

/** @param accepted — нормализованные адреса `https://host`, в исходном порядке. */
data class MirrorValidation(val accepted: List<String>, val rejected: List<Pair<Int, MirrorReject>>)
