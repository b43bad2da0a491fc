/*
 * Defines a kotlinx-serializable error model holding a single error string.
 */
package com.lannodor.ipn.ui.model

import kotlinx.serialization.Serializable

class Errors {
  @Serializable
  data class GenericError(
      val error: String,
  )
}
