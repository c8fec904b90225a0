package com.tormelin.moboshort.core.util
