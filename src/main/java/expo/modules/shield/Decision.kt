package expo.modules.shield

/** Outcome for one query. */
sealed class Decision {
  /** Normal answer. */
  object Allow : Decision()

  /** Allowed without the extra block rules. */
  object AllowPlain : Decision()

  /** Blocked; [nudge] tells whether a nudge is shown. */
  class Block(val nudge: Boolean) : Decision()

  /** CNAME answer pointing at [target]. */
  class Safe(val target: String) : Decision()

  /** Empty answer. */
  object Nx : Decision()
}
