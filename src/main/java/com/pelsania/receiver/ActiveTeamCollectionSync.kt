package com.pelsania.receiver

class ActiveTeamCollectionSync : (Array<out Any?>) -> Any? {
  /**
   * The result of active() for the string in p1[0] is returned unchanged. Cast and index failures
   * throw.
   */
  override fun invoke(p1: Array<out Any?>): Any? = TeamCollectionService.active(p1[0] as String)
}
