package com.pelsania.receiver

class ActiveTeamCollectionSync : (Array<out Any?>) -> Any? {
  /**
   * The result of active() for the string in args[0] is returned unchanged. Cast and index failures
   * throw.
   */
  override fun invoke(args: Array<out Any?>): Any? = TeamCollectionService.active(args[0] as String)
}
