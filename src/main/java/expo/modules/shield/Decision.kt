package expo.modules.shield

/** Outcome for one query. */
sealed class Decision {
  /** Normal answer. */
  object Allow : Decision()

  /** Allowed without the extra block rules. */
  object AllowPlain : Decision()

  /** Blocked; [nudge] tells whether a nudge is shown. */
  class Block(val nudge: Boolean) : Decision()

  /** Answered with the addresses of the safe-search host [target]. */
  class Safe(val target: String) : Decision()

  /** Answered NXDOMAIN. */
  object Nx : Decision()
}
