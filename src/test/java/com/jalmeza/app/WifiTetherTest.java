/*
 * Drives the Wi-Fi path against a PTP/IP camera on localhost. It covers pairing with a code on
 * first contact and not after, and refused, repeated and forgotten pairings. It also covers
 * discovery by mDNS, the rejection codes and cancelling, and photos arriving until the camera
 * switches off.
 */
package com.jalmeza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import camerastub.PtpIpCamera;

import com.getcapacitor.JSObject;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class WifiTetherTest extends TetherTest {

  /**
   * Every connect dials the camera on localhost unless a test leaves the host out.
   */
  private static final String HOST = "{\"host\":\"127.0.0.1\"}";

  private List<String> pairingStages() {
    return eventValues("pairing", "stage");
  }

  @Test
  public void aNewCameraIsPairedOnceThenConnectsWithoutACode() throws Exception {
    JSObject camera = resolved("connectWifi", HOST);
    assertEquals("Nikon", camera.getString("manufacturer"));
    assertEquals(PtpIpCamera.MODEL, camera.getString("model"));
    assertEquals(2, camera.getInt("existing"));
    assertEquals("wifi", camera.getString("transport"));
    // A first connect shows the code stage and then reconnecting, and the camera stores one
    // pairing.
    assertEquals(Arrays.asList("code", "reconnecting"), pairingStages());
    assertEquals(page.wifiCamera.code, page.event("pairing", e -> true, 0).getString("code"));
    assertEquals(1, page.wifiCamera.paired.size());

    // The stored pairing is used, so no new stages appear. Two sessions close in all: one with
    // reason reopen, and the last, at disconnect, with user.
    resolved("connectWifi", HOST);
    assertEquals(2, pairingStages().size());
    resolved("disconnect", "{}");
    assertEquals(Arrays.asList("reopen", "user"), logged("session_closed"));
  }

  @Test
  public void aRefusedPairingIsNotStored() throws Exception {
    page.wifiCamera.answer = PtpIpCamera.Answer.REFUSED;
    assertEquals("WIFI_NO_CAMERA", rejected("connectWifi", HOST));
    assertTrue(page.wifiCamera.paired.isEmpty());
    page.wifiCamera.answer = PtpIpCamera.Answer.CONFIRMED;
    resolved("connectWifi", HOST);
    // The refused attempt showed two stages and the confirmed one showed two more, making four.
    assertEquals(4, pairingStages().size());
  }

  @Test
  public void repairAndAForgottenPairingPairAgain() throws Exception {
    resolved("connectWifi", HOST);
    // repair forces a new pairing even though one is stored.
    resolved("connectWifi", "{\"host\":\"127.0.0.1\",\"repair\":true}");
    assertEquals(4, pairingStages().size());
    // With the camera's list cleared, the next connect meets access denied, logs it once and pairs
    // again, adding two more stages.
    page.wifiCamera.paired.clear();
    resolved("connectWifi", HOST);
    assertEquals(6, pairingStages().size());
    assertEquals(1, logged("wifi_access_denied").size());
  }

  @Test
  public void withNoHostTheCameraIsFoundByMdns() throws Exception {
    resolved("connectWifi", "{}");
    assertEquals(Collections.singletonList("127.0.0.1"), logged("wifi_discovered"));
  }

  @Test
  public void connectWifiRejectsAnotherPhonesCameraNoCameraAndCancel() throws Exception {
    page.wifiCamera.pairedOther = true;
    assertEquals("WIFI_PAIRED_OTHER", rejected("connectWifi", HOST));
    page.wifiCamera.pairedOther = false;
    page.wifiCamera.answer = PtpIpCamera.Answer.NONE;
    // send() returns without waiting, so the connect can be cancelled while the code is shown.
    String dial = page.send("connectWifi", json(HOST));
    page.event("pairing", e -> true, 5000);
    resolved("disconnect", "{}");
    // A disconnect during pairing rejects the pending connect with CANCELLED.
    assertEquals("CANCELLED", page.result(dial).getJSObject("rejected").getString("code"));
    page.wifiCamera.off();
    assertEquals("WIFI_NO_CAMERA", rejected("connectWifi", HOST));
  }

  @Test
  public void newPhotosComeOverWifiUntilTheCameraIsSwitchedOff() throws Exception {
    resolved("connectWifi", HOST);
    File jpeg = take("DSC_0002.JPG");
    downloaded(jpeg);
    take("DSC_0003.NEF");
    take("DSC_0003.JPG");
    File missed = tmp.newFile("DSC_0004.NEF");
    page.storage.add(missed);
    downloaded(missed);
    assertEquals(Arrays.asList("DSC_0002.JPG", "DSC_0003.JPG", "DSC_0004.NEF"), photoNames());

    // Switching the camera off ends its event channel, which the app reports as disconnected and
    // logs once as wifi_lost.
    page.wifiCamera.off();
    page.event("disconnected", e -> true, 5000);
    assertEquals(1, logged("wifi_lost").size());
  }
}
