package com.pelsania.receiver

import expo.modules.kotlin.Promise

class ActiveTeamCollectionAsync : (Array<out Any?>, Promise) -> Unit {
  // The string in args[0] is the argument; the promise is settled once the call returns.
  override fun invoke(args: Array<out Any?>, promise: Promise) { promise.resolve(TeamCollectionService.active(args[0] as String)) }
}
