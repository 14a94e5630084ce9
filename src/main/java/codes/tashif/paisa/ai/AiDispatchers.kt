package codes.tashif.paisa.ai

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Where the AI stack does its disk and file work. */
val aiIoDispatcher: CoroutineDispatcher = Dispatchers.IO
