/*
 * Builds, once when the object is first used, the fixed XML strings that describe three UPnP
 * services, plus one comma-separated sink protocol info string. Each service is given as a linked
 * map from action name to argument specs of the form "direction name relatedStateVariable", and a
 * list of state variable specs of the form "name dataType [comma-separated allowed values]".
 * [scpd] turns both into one document. SINK, AVT, RC and CM are all vals set in the object's
 * initializer, so after that nothing is mutated or shared.
 */
package com.example.beam.receiver

import kotlin.collections.LinkedHashMap

/**
 * Minimal SCPD documents for the UPnP services and the sink protocol info. Actions and state
 * variables are described as space-separated strings and rendered to XML via [scpd].
 */
internal object Descriptions {
    /**
     * Each MIME type becomes one "http-get:*:<type>:*" entry, and the entries are joined with
     * commas with no spaces, e.g. "http-get:*:video/mp4:*,http-get:*:audio/flac:*".
     */
    @JvmField
    val SINK: String = listOf(
        "video/x-matroska", "video/x-mkv", "video/mkv", "video/mp4", "video/x-m4v", "video/quicktime",
        "video/mp2t", "video/mpeg", "video/x-msvideo", "video/avi", "video/3gpp",
        "audio/mpeg", "audio/mp4", "audio/x-m4a", "audio/aac", "audio/flac", "audio/x-flac",
        "audio/wav", "audio/x-wav", "audio/ogg", "audio/opus", "audio/x-matroska", "audio/ac3", "audio/eac3"
    ).joinToString(",") { "http-get:*:$it:*" }

    /**
     * Takes a LinkedHashMap so that actions are written in the order they are listed. State
     * variables keep the order of the list. Values are appended to the XML exactly as given, so
     * each spec token is copied verbatim into its element.
     */
    private fun scpd(
        actions: LinkedHashMap<String, List<String>>,
        types: List<String>
    ): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
        append("<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">")
        append("<specVersion><major>1</major><minor>0</minor></specVersion>")
        append("<actionList>")
        for ((name, args) in actions) {
            append("<action><name>").append(name).append("</name><argumentList>")
            for (a in args) {
                // Destructuring needs at least three space-separated tokens, e.g. "in InstanceID
                // A_ARG_TYPE_InstanceID" gives dir "in", arg "InstanceID", st
                // "A_ARG_TYPE_InstanceID". A shorter spec throws while the object initializes, and
                // any tokens after the third are ignored.
                val (dir, arg, st) = a.split(' ')
                append("<argument><name>").append(arg).append("</name>")
                append("<direction>").append(dir).append("</direction>")
                append("<relatedStateVariable>").append(st).append("</relatedStateVariable>")
                append("</argument>")
            }
            append("</argumentList></action>")
        }
        // The action list is closed before the state table opens, so all actions come first in the
        // output and all state variables after them.
        append("</actionList><serviceStateTable>")
        for (t in types) {
            val parts = t.split(' ')
            val name = parts[0]
            // Only the variable named exactly LastChange is marked evented, and every other
            // variable gets sendEvents="no". CM declares no LastChange, so none of its variables
            // are evented.
            append("<stateVariable sendEvents=\"").append(if (name == "LastChange") "yes" else "no").append("\">")
            append("<name>").append(name).append("</name><dataType>").append(parts[1]).append("</dataType>")
            // The third token is optional. "TransportStatus string OK,ERROR_OCCURRED" produces two
            // allowedValue elements, while "NumberOfTracks ui4" produces no allowedValueList at
            // all. Because specs are split on spaces and values on commas, an allowed value cannot
            // contain either character.
            parts.getOrNull(2)?.let { values ->
                append("<allowedValueList>")
                for (v in values.split(',')) {
                    append("<allowedValue>").append(v).append("</allowedValue>")
                }
                append("</allowedValueList>")
            }
            append("</stateVariable>")
        }
        append("</serviceStateTable></scpd>")
    }

    /**
     * Every action here takes InstanceID as its first input. Each argument's related state
     * variable is also declared in the type list below, but scpd does not check this, so adding an
     * argument means adding its variable here as well. Seek modes are limited to REL_TIME and
     * ABS_TIME, and play speed to "1".
     */
    val AVT: String = scpd(
        linkedMapOf(
            "SetAVTransportURI" to listOf(
                "in InstanceID A_ARG_TYPE_InstanceID", "in CurrentURI AVTransportURI",
                "in CurrentURIMetaData AVTransportURIMetaData"
            ),
            "GetMediaInfo" to listOf(
                "in InstanceID A_ARG_TYPE_InstanceID", "out NrTracks NumberOfTracks",
                "out MediaDuration CurrentMediaDuration", "out CurrentURI AVTransportURI",
                "out CurrentURIMetaData AVTransportURIMetaData", "out NextURI NextAVTransportURI",
                "out NextURIMetaData NextAVTransportURIMetaData", "out PlayMedium PlaybackStorageMedium",
                "out RecordMedium RecordStorageMedium", "out WriteStatus RecordMediumWriteStatus"
            ),
            "GetTransportInfo" to listOf(
                "in InstanceID A_ARG_TYPE_InstanceID", "out CurrentTransportState TransportState",
                "out CurrentTransportStatus TransportStatus", "out CurrentSpeed TransportPlaySpeed"
            ),
            "GetPositionInfo" to listOf(
                "in InstanceID A_ARG_TYPE_InstanceID", "out Track CurrentTrack",
                "out TrackDuration CurrentTrackDuration", "out TrackMetaData CurrentTrackMetaData",
                "out TrackURI CurrentTrackURI", "out RelTime RelativeTimePosition",
                "out AbsTime AbsoluteTimePosition", "out RelCount RelativeCounterPosition",
                "out AbsCount AbsoluteCounterPosition"
            ),
            "GetDeviceCapabilities" to listOf(
                "in InstanceID A_ARG_TYPE_InstanceID", "out PlayMedia PossiblePlaybackStorageMedia",
                "out RecMedia PossibleRecordStorageMedia", "out RecQualityModes PossibleRecordQualityModes"
            ),
            "GetTransportSettings" to listOf(
                "in InstanceID A_ARG_TYPE_InstanceID", "out PlayMode CurrentPlayMode",
                "out RecQualityMode CurrentRecordQualityMode"
            ),
            "GetCurrentTransportActions" to listOf(
                "in InstanceID A_ARG_TYPE_InstanceID", "out Actions CurrentTransportActions"
            ),
            "Stop" to listOf("in InstanceID A_ARG_TYPE_InstanceID"),
            "Play" to listOf("in InstanceID A_ARG_TYPE_InstanceID", "in Speed TransportPlaySpeed"),
            "Pause" to listOf("in InstanceID A_ARG_TYPE_InstanceID"),
            "Seek" to listOf(
                "in InstanceID A_ARG_TYPE_InstanceID", "in Unit A_ARG_TYPE_SeekMode",
                "in Target A_ARG_TYPE_SeekTarget"
            )
        ),
        listOf(
            "TransportState string STOPPED,PLAYING,TRANSITIONING,PAUSED_PLAYBACK,NO_MEDIA_PRESENT",
            "TransportStatus string OK,ERROR_OCCURRED", "PlaybackStorageMedium string NONE,NETWORK",
            "RecordStorageMedium string NOT_IMPLEMENTED", "PossiblePlaybackStorageMedia string",
            "PossibleRecordStorageMedia string", "CurrentPlayMode string NORMAL",
            "TransportPlaySpeed string 1", "RecordMediumWriteStatus string NOT_IMPLEMENTED",
            "CurrentRecordQualityMode string NOT_IMPLEMENTED", "PossibleRecordQualityModes string",
            "NumberOfTracks ui4", "CurrentTrack ui4", "CurrentTrackDuration string",
            "CurrentMediaDuration string", "CurrentTrackMetaData string", "CurrentTrackURI string",
            "AVTransportURI string", "AVTransportURIMetaData string", "NextAVTransportURI string",
            "NextAVTransportURIMetaData string", "RelativeTimePosition string",
            "AbsoluteTimePosition string", "RelativeCounterPosition i4", "AbsoluteCounterPosition i4",
            "CurrentTransportActions string", "LastChange string", "A_ARG_TYPE_SeekMode string REL_TIME,ABS_TIME",
            "A_ARG_TYPE_SeekTarget string", "A_ARG_TYPE_InstanceID ui4"
        )
    )

    /**
     * Channel only allows Master and preset names only allow FactoryDefaults. Volume is declared
     * ui2 and Mute boolean, and each argument's related state variable appears in the type list.
     */
    val RC: String = scpd(
        linkedMapOf(
            "ListPresets" to listOf(
                "in InstanceID A_ARG_TYPE_InstanceID", "out CurrentPresetNameList PresetNameList"
            ),
            "SelectPreset" to listOf(
                "in InstanceID A_ARG_TYPE_InstanceID", "in PresetName A_ARG_TYPE_PresetName"
            ),
            "GetMute" to listOf(
                "in InstanceID A_ARG_TYPE_InstanceID", "in Channel A_ARG_TYPE_Channel",
                "out CurrentMute Mute"
            ),
            "SetMute" to listOf(
                "in InstanceID A_ARG_TYPE_InstanceID", "in Channel A_ARG_TYPE_Channel",
                "in DesiredMute Mute"
            ),
            "GetVolume" to listOf(
                "in InstanceID A_ARG_TYPE_InstanceID", "in Channel A_ARG_TYPE_Channel",
                "out CurrentVolume Volume"
            ),
            "SetVolume" to listOf(
                "in InstanceID A_ARG_TYPE_InstanceID", "in Channel A_ARG_TYPE_Channel",
                "in DesiredVolume Volume"
            )
        ),
        listOf(
            "PresetNameList string", "LastChange string", "Mute boolean", "Volume ui2",
            "A_ARG_TYPE_Channel string Master", "A_ARG_TYPE_InstanceID ui4",
            "A_ARG_TYPE_PresetName string FactoryDefaults"
        )
    )

    /**
     * GetProtocolInfo and GetCurrentConnectionIDs have only output arguments and take no instance
     * or connection ID. The connection, transport and rendering IDs are declared as signed i4,
     * unlike the ui4 InstanceID used in AVT and RC.
     */
    val CM: String = scpd(
        linkedMapOf(
            "GetProtocolInfo" to listOf("out Source SourceProtocolInfo", "out Sink SinkProtocolInfo"),
            "GetCurrentConnectionIDs" to listOf("out ConnectionIDs CurrentConnectionIDs"),
            "GetCurrentConnectionInfo" to listOf(
                "in ConnectionID A_ARG_TYPE_ConnectionID", "out RcsID A_ARG_TYPE_RcsID", "out AVTransportID A_ARG_TYPE_AVTransportID",
                "out ProtocolInfo A_ARG_TYPE_ProtocolInfo", "out PeerConnectionManager A_ARG_TYPE_ConnectionManager",
                "out PeerConnectionID A_ARG_TYPE_ConnectionID", "out Direction A_ARG_TYPE_Direction",
                "out Status A_ARG_TYPE_ConnectionStatus"
            )
        ),
        listOf(
            "SourceProtocolInfo string", "SinkProtocolInfo string", "CurrentConnectionIDs string",
            "A_ARG_TYPE_ConnectionStatus string OK,ContentFormatMismatch,InsufficientBandwidth,UnreliableChannel,Unknown",
            "A_ARG_TYPE_ConnectionManager string", "A_ARG_TYPE_Direction string Input,Output",
            "A_ARG_TYPE_ProtocolInfo string", "A_ARG_TYPE_ConnectionID i4", "A_ARG_TYPE_AVTransportID i4", "A_ARG_TYPE_RcsID i4"
        )
    )
}
