package io.nekohasekai.sfa.utils
