// Stand-in for the IMA SDK's VideoAdPlayer: the player of the ad's media. Only the SDK's own
// player is made (ImaSdkFactory.createSdkOwnedPlayer), and it renders nothing.
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {}
