package expo.modules.shield

import android.app.NotificationManager
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.UpstreamStandIn

@RunWith(RobolectricTestRunner::class)
class ShieldVpnServiceTest {
  /**
   * Set by start; tearDown destroys it only when a test started one.
   */
  private lateinit var service: ServiceController<ShieldVpnService>
  private val manager get() = app.getSystemService(NotificationManager::class.java)!!
  private val notifications get() = shadowOf(manager)

  @Before
  fun setUp() {
    UpstreamStandIn.start()
    // Consent is held in every test unless one withdraws it.
    grantConsent()
  }

  @After
  fun tearDown() {
    if (::service.isInitialized) service.destroy()
  }

  private fun start(config: String) {
    ShieldPrefs.setConfig(app, config)
    service = Robolectric.buildService(ShieldVpnService::class.java, Intent(ShieldVpnService.ACTION_START))
      .create().startCommand(0, 1)
  }

  /**
   * Sends another intent to the running service; startId 2 follows the 1 that start used.
   */
  private fun send(action: String) = service.withIntent(Intent(action)).startCommand(0, 2)

  private fun events() = ShieldPrefs.drainEvents(app).map { it["kind"] }

  @Test
  fun answersQueriesByTheRulesUntilStopped() {
    start("""{"blocked":["blocked.example"],"tlds":["zip"],"nxdomain":["gone.example"],"allowed":["friend.example"],"upstreams":["127.0.0.1"]}""")
    assertTrue(ShieldVpnService.running)
    assertEquals(listOf("0.0.0.0"), addresses(query("ads.blocked.example")))
    assertEquals(listOf("0.0.0.0"), addresses(query("a.zip")))
    assertEquals(Dns.RCODE_NXDOMAIN, Dns.rcode(query("gone.example")))
    val news = query("news.example")
    assertEquals(listOf("198.51.100.7"), addresses(news))
    // The TTL is capped at MAX_UPSTREAM_TTL. The reply begins with the query, and the answer adds
    // a 2-byte name pointer, type, class and the TTL's high half, so query size plus 8 holds the
    // TTL's low 16 bits.
    assertEquals(DnsTtl.MAX_UPSTREAM_TTL, Packets.u16(news, Dns.buildQuery("news.example", Dns.TYPE_A).size + 8))
    assertEquals(listOf("192.0.2.1"), addresses(query("www.google.com")))
    assertEquals(listOf("198.51.100.8"), addresses(query("friend.example")))
    assertEquals(System.getProperty("shield.plainServers"), ShieldVpnService.lastUpstream)
    // Two blocks are counted, ads.blocked.example and a.zip; the NXDOMAIN answer is not.
    assertEquals(2L, ShieldPrefs.blockedToday(app))

    ShieldPrefs.setConfig(app, """{"blocked":["news.example"],"upstreams":["127.0.0.1"]}""")
    // The reload reads the new config from prefs, so news.example, answered a moment ago, is now
    // blocked.
    send(ShieldVpnService.ACTION_RELOAD)
    assertEquals(listOf("0.0.0.0"), addresses(query("news.example")))

    send(ShieldVpnService.ACTION_STOP)
    assertFalse(ShieldVpnService.running)
    assertFalse(ShieldPrefs.enabled(app))
    assertEquals(listOf("started", "stopped"), events())
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
  }

  @Test
  fun blocksAaaaWithTheUnspecifiedAddress() {
    start("""{"blocked":["blocked.example"],"upstreams":["127.0.0.1"]}""")
    // A blocked AAAA query gets ::, which Java prints as eight zero groups.
    assertEquals(listOf("0:0:0:0:0:0:0:0"), addresses(query("blocked.example", Dns.TYPE_AAAA), Dns.TYPE_AAAA))
  }

  @Test
  fun failsOverToTheNextUpstream() {
    // The first upstream gives no answer, so the query moves on to the second.
    start("""{"upstreams":["127.0.0.3","127.0.0.1"]}""")
    assertEquals(listOf("198.51.100.7"), addresses(query("news.example")))
    assertEquals("127.0.0.1", ShieldVpnService.lastUpstream)
  }

  @Test
  fun answersServfailWhenNoUpstreamAnswers() {
    start("""{"upstreams":["127.0.0.3"]}""")
    assertEquals(Dns.RCODE_SERVFAIL, Dns.rcode(query("news.example")))
  }

  @Test
  fun passesAReplyPastAnEthernetFrameWhole() {
    start("""{"upstreams":["127.0.0.1"]}""")
    // An EDNS query, so that the resolver sends all 1.6 kB of TXT records.
    val edns = Dns.buildQuery("big.example", 16) + byteArrayOf(0, 0, 41, 16, 0, 0, 0, 0, 0, 0, 0)
    Packets.put16(edns, 10, 1)
    val reply = stubs.TunStandIn.query(edns)!!
    // The TC flag, 0x0200, stays clear and all six answers arrive.
    assertEquals(0, Packets.u16(reply, 2) and 0x0200)
    assertEquals(6, Packets.u16(reply, 6))
  }

  @Test
  fun nudgesOnceThenHoldsForTheCooldown() {
    start("""{"blocked":["bad.example"],"nudge":{"nudgeOn":true,"blocked":["bad.example"]},"upstreams":["127.0.0.1"]}""")
    query("bad.example")
    // The nudge may appear after the query returns, so this polls for up to 5 s, 50 times 100 ms.
    repeat(50) { if (ShieldPrefs.lastNudgeAt(app) == 0L) Thread.sleep(100) }
    val nudge = notifications.getNotification(ShieldNotifications.NUDGE_ID)
    assertEquals("guardly://panic?from=nudge", shadowOf(nudge.contentIntent).savedIntent.dataString)
    // After clearing, a second block within the cooldown posts no new nudge.
    manager.cancelAll()
    query("bad.example")
    Thread.sleep(500)
    assertNull(notifications.getNotification(ShieldNotifications.NUDGE_ID))
  }

  @Test
  fun revokeAlertsAndTakesTheTunnelDown() {
    start("""{"upstreams":["127.0.0.1"]}""")
    service.get().onRevoke()
    assertFalse(ShieldVpnService.running)
    assertEquals("revoked", ShieldPrefs.lastStopReason(app))
    // Revocation leaves protection enabled, unlike a user stop.
    assertTrue(ShieldPrefs.enabled(app))
    assertNotNull(notifications.getNotification(ShieldNotifications.ALERT_ID))
    assertEquals(listOf("started", "revoked"), events())
  }

  @Test
  fun startFailsWhenEstablishGivesNothing() {
    // A non-null prepare result withdraws the consent that setUp granted.
    org.robolectric.shadows.ShadowVpnService.setPrepareResult(Intent())
    start("""{"upstreams":["127.0.0.1"]}""")
    assertFalse(ShieldVpnService.running)
    assertEquals(listOf("start_failed"), events())
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
  }
}
