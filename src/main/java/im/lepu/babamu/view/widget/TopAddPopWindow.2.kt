package im.lepu.babamu.view.widget

/**
 * Compile-time constant inlined at use sites; keep distinct from scanCode.
 */
const val addCode = 4641
const val scanCode = 545
