package libv2ray

// SKELETON: replaced by the core stand-in (issue 4).
class CoreController {
    fun stopLoop() {}
}
