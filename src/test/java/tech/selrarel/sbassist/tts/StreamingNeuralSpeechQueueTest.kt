package tech.selrarel.sbassist.tts

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The streamed neural speech queue (J6): a generation that replaces or follows a cancelled one is still spoken, one stage at a time. */
class StreamingNeuralSpeechQueueTest {
    /** An engine whose first sentence stays in synthesis until [release], as a long sentence does. */
    private class Engine : NeuralSentenceSynthesizer, NeuralPcmPlayer {
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        val spoken = mutableListOf<String>()
        private val busy = AtomicInteger()
        @Volatile var mostBusy = 0
        @Volatile var closedDuringSynthesis = false
        private var first = true

        private fun <T> stage(work: () -> T): T {
            mostBusy = maxOf(mostBusy, busy.incrementAndGet())
            try { return work() } finally { busy.decrementAndGet() }
        }

        override fun synthesize(text: String, speed: Float, keepGoing: () -> Boolean): NeuralPcm? = stage {
            if (first) { first = false; entered.countDown(); release.await(5, TimeUnit.SECONDS) }
            if (keepGoing()) NeuralPcm(FloatArray(text.length) { 0.1f }, 16_000).also { synchronized(spoken) { spoken += text } } else null
        }

        override fun play(audio: NeuralPcm, keepGoing: () -> Boolean): Boolean = stage { Thread.sleep(100); keepGoing() }
        override fun cancel() = Unit
        override fun stop() = Unit
        override fun close() { if (busy.get() > 0) closedDuringSynthesis = true }

        fun awaitSpoken(vararg sentences: String) {
            val end = System.currentTimeMillis() + 5_000
            while (synchronized(spoken) { spoken.toList() } != sentences.toList() && System.currentTimeMillis() < end) Thread.sleep(10)
            assertEquals(sentences.toList(), synchronized(spoken) { spoken.toList() })
        }
    }

    private val engine = Engine()
    private val queue = StreamingNeuralSpeechQueue(engine, engine, Executors.newCachedThreadPool())

    @Test
    fun aGenerationOfferedWhileTheLastOneIsSynthesizedIsSpoken() {
        queue.offer(1, "Det första svaret. ")
        engine.entered.await(5, TimeUnit.SECONDS)
        queue.offer(2, "Det andra svaret. ")
        engine.release.countDown()
        engine.awaitSpoken("Det andra svaret.")
    }

    @Test
    fun afterACancelDuringSynthesisTheNextGenerationIsSpokenOneStageAtATime() {
        queue.offer(1, "Det första svaret. ")
        engine.entered.await(5, TimeUnit.SECONDS)
        queue.cancel()
        queue.offer(2, "Det andra svaret. Och en mening till. ")
        engine.release.countDown()
        engine.awaitSpoken("Det andra svaret.", "Och en mening till.")
        assertEquals(1, engine.mostBusy)
    }

    @Test
    fun aGenerationsReplyIsSpokenAfterItsReadBackFinished() {
        engine.release.countDown()
        val readBack = CountDownLatch(1)
        val reply = CountDownLatch(1)
        queue.finish(1, "Du sa: hej. Vill du skicka?", 1f, {}, readBack::countDown)
        assertTrue(readBack.await(5, TimeUnit.SECONDS))
        queue.finish(1, "Hej på dig.", 1f, {}, reply::countDown)
        assertTrue(reply.await(5, TimeUnit.SECONDS))
        engine.awaitSpoken("Du sa: hej.", "Vill du skicka?", "Hej på dig.")
    }

    @Test
    fun closeReleasesTheEngineOnlyAfterTheRunningSynthesis() {
        queue.offer(1, "Det första svaret. ")
        engine.entered.await(5, TimeUnit.SECONDS)
        val closing = Thread(queue::close).apply { start() }
        Thread.sleep(200)
        engine.release.countDown()
        closing.join(5_000)
        assertFalse(closing.isAlive)
        assertFalse(engine.closedDuringSynthesis)
    }
}
