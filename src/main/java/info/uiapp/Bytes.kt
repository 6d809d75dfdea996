package info.uiapp

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/** True when there is no array or it holds no bytes; after false, the array is known not null. */
@OptIn(ExperimentalContracts::class)
internal fun ByteArray?.isNullOrEmpty(): Boolean {
    contract { returns(false) implies (this@isNullOrEmpty != null) }
    return this == null || isEmpty()
}
