// Stand-in for React Native's release level of its new architecture.
package com.facebook.react.common

enum class ReleaseLevel { STABLE }
