/*
 * Function object that ignores its arguments and returns AssistantAudio.status().
 */
package com.pelsania.receiver

private class AssistantAudioStatusFunction : (Array<Any?>) -> Any {
    override fun invoke(args: Array<Any?>) = AssistantAudio.status()
}
