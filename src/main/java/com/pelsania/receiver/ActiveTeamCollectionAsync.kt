package com.pelsania.receiver

import expo.modules.kotlin.Promise

class ActiveTeamCollectionAsync : (Array<out Any?>, Promise) -> Unit {
  // The string in p1[0] is the argument; the promise is settled once the call returns.
  override fun invoke(p1: Array<out Any?>, p2: Promise) { p2.resolve(TeamCollectionService.active(p1[0] as String)) }
}
