/*
 * A small stand-in for the Twilio Programmable Video SDK (com.twilio.video), written from this
 * project's callers. It is put ahead of the real classes only on the class path of runs and
 * tests (the app is compiled against the real package), because the real media engine needs an
 * Android device's native libraries and the video service. Only the members the app calls.
 */
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class ConnectOptions {

    final String accessToken;
    final List<LocalAudioTrack> audioTracks;
    final List<LocalVideoTrack> videoTracks;
    final List<AudioCodec> preferredAudioCodecs;
    final List<VideoCodec> preferredVideoCodecs;
    final EncodingParameters encodingParameters;

    private ConnectOptions(Builder builder) {
        accessToken = builder.accessToken;
        audioTracks = builder.audioTracks;
        videoTracks = builder.videoTracks;
        preferredAudioCodecs = builder.preferredAudioCodecs;
        preferredVideoCodecs = builder.preferredVideoCodecs;
        encodingParameters = builder.encodingParameters;
    }

    public static class Builder {
        private final String accessToken;
        private List<LocalAudioTrack> audioTracks = new ArrayList<>();
        private List<LocalVideoTrack> videoTracks = new ArrayList<>();
        private List<AudioCodec> preferredAudioCodecs = new ArrayList<>();
        private List<VideoCodec> preferredVideoCodecs = new ArrayList<>();
        private EncodingParameters encodingParameters;

        public Builder(String accessToken) {
            this.accessToken = accessToken;
        }

        public Builder audioTracks(List<LocalAudioTrack> audioTracks) {
            this.audioTracks = new ArrayList<>(audioTracks);
            return this;
        }

        public Builder videoTracks(List<LocalVideoTrack> videoTracks) {
            this.videoTracks = new ArrayList<>(videoTracks);
            return this;
        }

        public Builder preferAudioCodecs(List<AudioCodec> preferredAudioCodecs) {
            this.preferredAudioCodecs = new ArrayList<>(preferredAudioCodecs);
            return this;
        }

        public Builder preferVideoCodecs(List<VideoCodec> preferredVideoCodecs) {
            this.preferredVideoCodecs = new ArrayList<>(preferredVideoCodecs);
            return this;
        }

        public Builder encodingParameters(EncodingParameters encodingParameters) {
            this.encodingParameters = encodingParameters;
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }
    }
}
