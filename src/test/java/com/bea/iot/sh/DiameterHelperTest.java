/*
 * Pins the exact Sh document selectors that DiameterHelper.buildShRequest makes for alice, for
 * each request type, both domains and an unknown type.
 */
package com.bea.iot.sh;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DiameterHelperTest {
  private static final String USER = "sip:alice@example.com";

  private static String selector(int requestType, int domainType) {
    return DiameterHelper.buildShRequest(requestType, USER, "IOTService", domainType, "sip:as.example.com");
  }

  @Test
  public void eachReferenceNumberHasItsSelector() {
    // Only type 0 appends the service indication and only 13 the server name; the other reference
    // types end in a bare slash.
    assertEquals("sh://sip:alice@example.com/RepositoryData/IOTService", selector(0, -1));
    assertEquals("sh://sip:alice@example.com/IMSPublicIdentity/", selector(10, -1));
    assertEquals("sh://sip:alice@example.com/IMSUserState/", selector(11, -1));
    assertEquals("sh://sip:alice@example.com/S-CSCFName/", selector(12, -1));
    assertEquals("sh://sip:alice@example.com/InitialFilterCriteria/sip:as.example.com", selector(13, -1));
    assertEquals("sh://sip:alice@example.com/ChargingInformation/", selector(16, -1));
    assertEquals("sh://sip:alice@example.com/MSISDN/", selector(17, -1));
  }

  @Test
  public void domainTypeZeroIsPacketSwitchedAnyOtherCircuitSwitched() {
    // Domain type counts only for 14 and 15: 0 gives PS-Domain, while 1 and -1 both give
    // CS-Domain.
    assertEquals("sh://sip:alice@example.com/LocationInformation/PS-Domain/", selector(14, 0));
    assertEquals("sh://sip:alice@example.com/LocationInformation/CS-Domain/", selector(14, 1));
    assertEquals("sh://sip:alice@example.com/UserState/PS-Domain/", selector(15, 0));
    assertEquals("sh://sip:alice@example.com/UserState/CS-Domain/", selector(15, -1));
  }

  @Test
  public void unknownReferenceNumberKeepsTheBareUserSelector() {
    // Type 99 has no reference, so the selector ends at the user without a slash.
    assertEquals("sh://sip:alice@example.com", selector(99, 0));
  }
}
