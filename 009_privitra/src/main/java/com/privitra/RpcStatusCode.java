package com.privitra;

import java.util.HashMap;
import java.util.Map;

/**
 * Status and fault codes keyed by their numeric value; the lookup table is built once when the
 * class loads.
 */
public enum RpcStatusCode
  {
    UNKNOWN(0),

    /**
     * Codes below 0x1c010001 are small values mixed in with the 0x1c01xxxx range.
     */
    NCA_S_FAULT_OTHER(0x00000001),

    NCA_S_FAULT_ACCESS_DENIED(0x00000005),

    NCA_S_FAULT_NDR(0x000006f7),

    /**
     * nca_s_fault_cant_perform
     * 
     * (local) Client could not save the TaskID for an advertised
     * request, so it cancelled all oustanding calls:
     */
    NCA_S_FAULT_CANT_PERFORM(0x000006d8),

    /**
     * nca_s_fault_int_div_by_zero
     * 
     * hardware integer divide by zero fault
     */
    NCA_S_FAULT_INT_DIV_BY_ZERO(0x1c010001),

    /**
     * nca_s_fault_addr_error
     * 
     * hardware address error fault
     */
    NCA_S_FAULT_ADDR_ERROR(0x1c010002),

    /**
     * nca_s_fault_fp_div_zero
     * 
     * hardware fp divide by zero fault
     */
    NCA_S_FAULT_FP_DIV_ZERO(0x1c010003),

    /**
     * nca_s_fault_fp_underflow
     * 
     * hardware fp underflow fault
     */
    NCA_S_FAULT_FP_UNDERFLOW(0x1c010004),

    /**
     * nca_s_fault_fp_overflow
     * 
     * hardware fp overflow fault
     */
    NCA_S_FAULT_FP_OVERFLOW(0x1c010005),

    /**
     * nca_s_fault_invalid_tag
     * 
     * compiler generated invalid tag fault
     */
    NCA_S_FAULT_INVALID_TAG(0x1c010006),

    /**
     * nca_s_fault_invalid_bound
     * 
     * compiler generated array bounds fault
     */
    NCA_S_FAULT_INVALID_BOUND(0x1c010007),

    /**
     * nca_rpc_version_mismatch
     *     (local, remote) A major version number mismatch was detected.
     */
    NCA_RPC_VERSION_MISMATCH(0x1c010008),

    /**
     * nca_unspec_reject
     *     (local, remote) A problem occurred that has no other name.
     */
    NCA_UNSPEC_REJECT(0x1c010009),

    /**
     * nca_s_bad_actid
     *     (local, remote) An invalid activity identifier was received.
     */
    NCA_S_BAD_ACTID(0x1c01000a),

    /**
     * nca_who_are_you_failed
     *     (local, remote) A call to rpc_$who_are_you failed with an
     *     exception.
     */
    NCA_WHO_ARE_YOU_FAILED(0x1c01000b),

    /**
     * nca_manager_not_entered
     *     (local, remote) The target of a call was not an enumerated
     *     server manager routine.
     */
    NCA_MANAGER_NOT_ENTERED(0x1c01000c),

    /**
     * nca_s_fault_cancel
     * 
     * hardware cancellation fault
     */
    NCA_S_FAULT_CANCEL(0x1c01000d),

    /**
     * nca_s_fault_ill_inst
     * 
     * hardware illegal instruction fault
     */
    NCA_S_FAULT_ILL_INST(0x1c01000e),

    /**
     * nca_s_fault_fp_error
     * 
     * hardware generic fp fault
     */
    NCA_S_FAULT_FP_ERROR(0x1c01000f),

    /**
     * nca_s_fault_int_overflow
     * 
     * hardware integer overflow fault
     */
    NCA_S_FAULT_INT_OVERFLOW(0x1c010010),

    // 0x1c010011-0x1c010013  not used
    /**
     * nca_s_fault_pipe_empty
     * 
     * empty pipe encountered during pipe processing
     */
    NCA_S_FAULT_PIPE_EMPTY(0x1c010014),

    /**
     * nca_s_fault_pipe_closed
     * 
     * attempt to read past the end of a closed pipe
     */
    NCA_S_FAULT_PIPE_CLOSED(0x1c010015),

    /**
     * nca_s_fault_pipe_order
     * 
     * pipe operations not in proper order
     */
    NCA_S_FAULT_PIPE_ORDER(0x1c010016),

    /**
     * nca_s_fault_pipe_discipline
     * 
     * pipe type is not the pipe type expected
     */
    NCA_S_FAULT_PIPE_DISCIPLINE(0x1c010017),

    /**
     * nca_s_fault_pipe_comm_error
     * 
     * some sort of error (from the nca's point of view) on the pipe
     * protocol (nca runtime or back end)
     */
    NCA_S_FAULT_PIPE_COMM_ERROR(0x1c010018),

    /**
     * nca_s_fault_pipe_memory
     * 
     * pipe memory allocation error (from the servers point of view). The
     * client can get a NCA_S_PIPE_COMM_ERROR and/or a
     * NCA_S_FAULT_REMOTE_MEM_ALL if the server can't allocate memory
     * required to complete a pipe operation
     */
    NCA_S_FAULT_PIPE_MEMORY(0x1c010019),

    /**
     * nca_s_fault_context_mismatch
     * 
     * the server has received a type-safe binding handle with invalid
     * context data in the object UUID field.  To rebind use
     * rpc_strid_get_context in the object program
     */
    NCA_S_FAULT_CONTEXT_MISMATCH(0x1c01001a),

    /**
     * nca_s_fault_remote_no_memory
     * 
     * The server has encountered a memory exception while attempting to
     * allocate memory to perform the requested operation.
     */
    NCA_S_FAULT_REMOTE_NO_MEMORY(0x1c01001b),

    /**
     * nca_invalid_pres_context_id
     *     (local, remote) The transfer syntax presentation context could
     *     not be mapped to an ndr internal format.
     */
    NCA_INVALID_PRES_CONTEXT_ID(0x1c01001c),

    /**
     * nca_unsupported_authn_level
     *     (local) The authentication service requested by the user is
     *     invalid or unsupported.
     */
    NCA_UNSUPPORTED_AUTHN_LEVEL(0x1c01001d),

    /**
     * nca_invalid_checksum
     *     (local) ncalrpc checksum error.
     */
    NCA_INVALID_CHECKSUM(0x1c01001f),

    /**
     * nca_invalid_crc
     *     (local) ncalrpc crc error.
     */
    NCA_INVALID_CRC(0x1c010020),

    /**
     * ncs_s_fault_user_defined
     */
    NCS_S_FAULT_USER_DEFINED(0x1c010021),

    /**
     * nca_s_fault_tx_open_failed
     */
    NCA_S_FAULT_TX_OPEN_FAILED(0x1c010022),

    /**
     * nca_s_fault_codeset_conv_error
     */
    NCA_S_FAULT_CODESET_CONV_ERROR(0x1c010023),

    /**
     * nca_s_fault_object_not_found
     */
    NCA_S_FAULT_OBJECT_NOT_FOUND(0x1c010024),

    /**
     * nca_s_fault_no_client_stub
     */
    NCA_S_FAULT_NO_CLIENT_STUB(0x1c010025),

    /**
     * nca_op_rng_error
     *     kernel_broken The requested operation is outside the server's
     *     accepted range, or the operation length is invalid.
     */
    NCA_OP_RNG_ERROR(0x1c020002),

    /**
     * nca_unk_if
     *     (local) An interface was not found, or the type was incorrect.
     */
    NCA_UNK_IF(0x1c020003),

    /**
     * nca_wrong_boot_time
     *     (remote) The server boot time for a connection is bad.
     */
    NCA_WRONG_BOOT_TIME(0x1c020006),

    /**
     * nca_s_you_crashed
     * 
     * (remote) The server crashed.
     */
    NCA_S_YOU_CRASHED(0x1c020009),

    /**
     * nca_proto_error
     * 
     *     (local)
     */
    NCA_PROTO_ERROR(0x1c02000b),

    /**
     * nca_out_args_too_big
     * 
     *     (local, remote)
     */
    NCA_OUT_ARGS_TOO_BIG(0x1c020013),

    /**
     * nca_server_too_busy
     * 
     *     (local, remote)
     */
    NCA_SERVER_TOO_BUSY(0x1c020014),

    /**
     * nca_unsupported_type
     *     kernel_broken Unsupported object type, or there was a nil
     *     object UUID.
     */
    NCA_UNSUPPORTED_TYPE(0x1c020017),

    /**
     * 
     * Function is not implemented.
     */
    E_NOTIMPL(0x80004001),

    /**
     * 
     * Null value is invalid as pointer.
     */
    E_POINTER(0x80004003),

    /**
     * 
     * Operation aborted.
     */
    E_AOBRT(0x80004004),

    /**
     * 
     * Unexpected failure.
     */
    E_UNEXPECTED(0x8000FFFF),

    /**
     * 0x8xxxxxxx values do not fit in a positive int, so they are stored as negative longs after
     * sign extension; fromCode only matches them when given that same negative long, not the
     * unsigned 32-bit value.
     */
    RPC_E_SERVERFAULT(0x80010105),

    RPC_E_DISCONNECTED(0x80010108),

    /**
     * 
     * The specified IPID is invalid.
     */
    RPC_E_INVALID_IPID(0x80010113),

    /**
     * 
     * Operation time-out expired.
     */
    RPC_E_TIMEOUT(0x8001011F),

    DISP_E_MEMBERNOTFOUND(0x80020003),

    DISP_E_UNKNOWNNAME(0x80020006),

    /**
     * 
     * Number of args mismatch.
     */
    DISP_E_BADPARAMCOUNT(0x8002000E),

    /**
     * The CBA_E_ group shares the 0x8004CBxx range; its members differ only in the low byte.
     */
    CBA_E_MALFORMED(0x8004CB00),

    CBA_E_UNKNOWNOBJECT(0x8004CB01),

    CBA_E_INVALIDID(0x8004CB05),

    CBA_E_INVALIDCOOKIE(0x8004CB09),

    CBA_E_QOSTYPEUNSUPPORTED(0x8004CB0B),

    CBA_E_QOSVALUEUNSUPPORTED(0x8004CB0C),

    CBA_E_NOTAPPLICABLE(0x8004CB0F),

    CBA_E_LIMITVIOLATION(0x8004CB12),

    CBA_E_QOSTYPENOTAPPLICABLE(0x8004CB13),

    CBA_E_OUTOFPARTNERACCOS(0x8004CB18),

    CBA_E_FLAGUNSUPPORTED(0x8004CB1C),

    CBA_E_FRAMECOUNTUNSUPPORTED(0x8004CB23),

    CBA_E_MODECHANGE(0x8004CB25),

    /**
     * 
     * No memory available.
     */
    E_OUTOFMEMORY(0x8007000E),

    /**
     * 
     * One or more arguments are invalid.
     */
    E_INVALIDARG(0x80070057),

    /**
     * 
     * Function number too large.
     */
    RPC_S_PROCNUM_OUT_OF_RANGE(0x800706D1),

    /**
     * 
     * The object exporter specified was not found.
     */
    OR_INVALID_OXID(0x80070776);


    /**
     * The key used by codesByValue; it must be unique across constants, otherwise a later constant
     * silently replaces an earlier one in the map.
     */
    private final long code;



    private static final Map<Long, RpcStatusCode> codesByValue = new HashMap<Long, RpcStatusCode>();

    /**
     * Runs after all constants exist, so values() returns the full list here.
     */
    static
    {
        for (RpcStatusCode status : RpcStatusCode.values())
        {
            codesByValue.put(status.code, status);
        }
    }

    @Override
    public final String toString()
    {
        // Gives the lower-case constant name, for example "nca_s_fault_ndr", not the numeric code.
        return this.name().toLowerCase();
    }


    /**
     * Never returns null: a value not in the table maps to UNKNOWN, and so does 0, which UNKNOWN
     * holds.
     */
    public static RpcStatusCode fromCode(long value)
    {
        RpcStatusCode status;
        if ((status = codesByValue.get(value)) == null)
            return UNKNOWN;
        return status;
    }


    private RpcStatusCode(long code)
    {
        this.code = code;
    }
}
