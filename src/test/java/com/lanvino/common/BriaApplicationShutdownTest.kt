package com.lanvino.common

import com.lanvino.common.controller.Controllers
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.framework.ComponentLifecycle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.security.Permission

/** The application from the manifest (BriaApplication); runs in a JVM of its own (see pom). */
@RunWith(RobolectricTestRunner::class)
class BriaApplicationShutdownTest {

    /**
     * die() takes the app from state 3 through 4 to 6: the controllers shut down, then the graph,
     * each entry before those it was built on (hooks run last registered first). The accounts being
     * ready at once, the process exits once, after all of it.
     */
    @Test
    @Suppress("removal", "DEPRECATION")
    fun dieTearsDownInReverseOrder() {
        val app = AppStartSupport.startedApp()
        val appStates = mutableListOf<Int>()
        ComponentLifecycle.track(AppStartSupport.C_APP).subscribe { appStates.add(it.state) }
        val controllerStates = mutableListOf<Int>()
        ComponentLifecycle.track(AppStartSupport.C_CONTROLLER).subscribe { controllerStates.add(it.state) }
        val hooks = mutableListOf<String>()
        BriaGraph.registerForShutdown("built first") { hooks.add(it) }
        BriaGraph.registerForShutdown("built second") { hooks.add(it) }

        // die() ends the process with System.exit(0): here the exit is refused and the test goes on
        val hooksRunAtExit = mutableListOf<Int>()
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                hooksRunAtExit.add(hooks.size)
                throw SecurityException("exit $status")
            }
        })
        try {
            try {
                app.die()
            } catch (exit: SecurityException) {
                // an exit before the teardown, seen below
            }
            AppStartSupport.await("graph torn down and the process ended") { hooks.size == 2 && hooksRunAtExit.isNotEmpty() }
        } finally {
            System.setSecurityManager(previous)
        }

        assertEquals(listOf(2), hooksRunAtExit)
        assertEquals(listOf(3, 4, 6), appStates.take(3))
        assertEquals(6, controllerStates.last())
        assertEquals(listOf("built second", "built first"), hooks)
        assertTrue(Controllers.isDestroyed())
    }
}
