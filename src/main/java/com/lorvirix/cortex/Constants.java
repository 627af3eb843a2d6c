/*
 * Defines the package's shared constants in one interface: string keys, query operator tokens,
 * fault codes and messages, notification names, HTTP method names and status codes, and separator
 * tokens. Every field is implicitly public, static and final and is set from a literal, so each is
 * a compile-time constant that the Java compiler copies into every class that reads it. Changing a
 * value here reaches those callers only after they are recompiled as well. Several names hold the
 * same value, so string comparisons treat them as equal.
 */
package com.lorvirix.cortex;

/**
 * The interface has no methods and holds no state. A class can implement it, or import it
 * statically, to use the names without the Constants prefix.
 */
public interface Constants {

    // MD strings
    @Deprecated
    String kConversation = "conversation";
    /**
     * The three deprecated constants still compile and keep their values, but each reference to
     * one raises a deprecation warning; kContext below carries no such mark.
     */
    @Deprecated
    String kPatientfile = "patientfile";
    @Deprecated
    String kTeam = "team";
    String kContext = "context";

    String kAll = "all";
    /**
     * kAmpersand and kEqualString are the separators of a URL query string. Joining kLimit,
     * kEqualString and "10" gives "limit=10", and adding kAmpersand, kSkip, kEqualString and "0"
     * extends it to "limit=10&skip=0".
     */
    String kAmpersand = "&";
    String kAttachments = "attachments";
    String kAuto = "auto";
    /**
     * kBaseUrlMetaData, kClientKeyMetaData and kOrganizationMetaData share the "lorvirix." prefix
     * and use mixed case, unlike the lowercase keys around them. Because String.equals is
     * case-sensitive, any lookup by these names must keep this exact spelling.
     */
    String kBaseUrlMetaData = "lorvirix.BaseUrl";
    String kCallback = "callback";
    String kClientKeyMetaData = "lorvirix.ClientKey";
    String kDateOnly = "dateOnly";
    String kDoc = "doc";
    String kEqualString = "=";
    String kExtended = "extended";
    String kFile = "file";
    String kKey = "key";
    String kList = "list";
    String kLogo = "logo";
    String kMRN = "mrn";
    String kMessage = "message";
    String kMime = "mime";
    String kOrgs = "orgs";
    String kPipeline = "pipeline";
    String kResult = "result";
    String kSecret = "secret";
    String kSchemasETag = "schemasETag";
    String kSize = "size";
    String kValue = "value";
    String kVersion = "version";
    String kWriteOnCreate = "writeOnCreate";

    // MD primitives
    String kPrimitiveBase = "Base";
    /**
     * The primitive names start with a capital letter, so under case-sensitive comparison
     * kPrimitiveString ("String") does not equal a lowercase "string".
     */
    String kPrimitiveAny = "Any";
    String kPrimitiveBoolean = "Boolean";
    String kPrimitiveDate = "Date";
    String kPrimitiveDocument = "Document";
    String kPrimitiveFile = "File";
    String kPrimitiveNumber = "Number";
    String kPrimitiveObjectId = "ObjectId";
    String kPrimitiveReference = "Reference";
    String kPrimitiveSet = "Set";
    String kPrimitiveString = "String";
    String kPrimitiveUUID = "UUID";

    // MD operators
    String kGreaterThanOperator = "$gt";
    /**
     * Each operator token is the bare word with a leading dollar sign and no quotes. The
     * comparison operators come in strict and inclusive pairs, so an inclusive range from 1 to 10
     * pairs kGreaterThanOrEqualOperator with 1 and kLessThanOrEqualOperator with 10.
     */
    String kGreaterThanOrEqualOperator = "$gte";
    String kLessThanOperator = "$lt";
    String kLessThanOrEqualOperator = "$lte";
    String kInOperator = "$in";
    String kRegexOperator = "$regex";
    String kAllOperator = "$all";
    String kElementMatchOperator = "$elemMatch";
    String kAndOperator = "$and";
    String kOrOperator = "$or";
    String kSizeOperator = "$size";

    // MD filters
    String kAcl = "acl";
    /**
     * kId is the only filter key in this group that starts with an underscore. Every other value
     * here is the constant's name without the k prefix and with a lowercase first letter.
     */
    String kAge = "age";
    String kCreator = "creator";
    String kContextReadAcl = "contextReadAcl";
    String kDeletable = "deletable";
    String kDiagnoses = "diagnoses";
    String kDob = "dob";
    String kEditable = "editable";
    String kEmail = "email";
    String kExpand = "expand";
    String kGender = "gender";
    String kId = "_id";
    String kLocation = "location";
    String kLocationName = "locationName";
    String kName = "name";
    String kOwner = "owner";
    String kReadOnly = "readOnly";
    String kState = "state";
    String kStatus = "status";
    String kUpdater = "updater";

    // Connection filters
    String kAccess = "access";
    /**
     * These connection keys follow the same rule as the filter keys above; for example,
     * kAccessLevel holds "accessLevel".
     */
    String kAccessLevel = "accessLevel";
    String kAccessRoles = "accessRoles";
    String kContextVersion = "contextVersion";

    // facet filter strings
    String kFavorite = "favorite";
    String kOverlay = "overlay";
    String kShared = "shared";

    // Pagination query parameters
    String kEndingBefore = "endingBefore";
    /**
     * The pagination keys also follow that rule, so kStartingAfter holds "startingAfter" and
     * kEndingBefore holds "endingBefore".
     */
    String kHasMore = "hasMore";
    String kLimit = "limit";
    String kSkip = "skip";
    String kStartingAfter = "startingAfter";

    // Aggregation pipeline options
    String kPrivate = "private";
    String kTargeted = "targeted";

    // File uploads
    String kImagePngFilename = "image.png";
    /**
     * The two image file names differ only in extension, matching kPng and kJpg further down,
     * while kMimeTypeImageJpeg uses "jpeg" as kJpeg does. "jpg" and "jpeg" are different strings,
     * so a check against one does not match the other.
     */
    String kImageJpgFilename = "image.jpg";
    String kOriginal = "original";
    String kCensorPngFilename = "censor.png";

    /**
     * The three media types use the standard type/subtype form. kAllMimeTypesAllowed is the single
     * character "*", which string equality matches only against itself, never against a real media
     * type.
     */
    String kMimeTypeImagePng = "image/png";
    String kMimeTypeImageJpeg = "image/jpeg";
    String kMimeTypeApplicationJson = "application/json";
    String kAllMimeTypesAllowed = "*";

    String kDontUseThisConstructor = "Don't use this constructor.";

    // HTTP methods
    String kHttpHead = "HEAD";
    /**
     * The method names are uppercase, the way HTTP writes them, so String.equals does not match a
     * lowercase "get" against kHttpGet.
     */
    String kHttpGet = "GET";
    String kHttpPost = "POST";
    String kHttpPut = "PUT";
    String kHttpPatch = "PATCH";
    String kHttpDelete = "DELETE";
    /**
     * The constants from kSingleUse to kHasETag follow the HTTP methods without a heading of their
     * own. kETag is "ETag", the header name in its usual capitalisation, while kHasETag is a
     * camel-case key.
     */
    String kSingleUse = "singleUse";
    String kEmptyString = "";
    String kUnknownETag = "-to-be-determined-";
    String kSemicolonString = ";";
    String kETag = "ETag";
    String kHasETag = "hasETag";

    // Notification payload keys
    String kNotificationType = "t";
    /**
     * Each notification payload key is a single lowercase letter, and t, c, o and m are distinct,
     * so none of the four collides with another.
     */
    String kNotificationContext = "c";
    String kNotificationObject = "o";
    String kNotificationMetadata = "m";

    /**
     * kLocalFaultName is a readable phrase containing a space, unlike the code strings that follow
     * it.
     */
    String kLocalFaultName = "Local fault";

    // local fault code string
    String kLocalFaultCodeIllegalParameter = "kLocalFaultCodeIllegalParameter";
    /**
     * Three of the local fault codes use their own constant name as their value.
     * kLocalFaultCodeIllegalState holds "kIllegalState" instead, and kLocalFaultCodeServerError
     * holds the sentence "Server error.", the same text as kLocalFaultMessageServerError below.
     */
    String kLocalFaultCodeUnhandledError = "kLocalFaultCodeUnhandledError";
    String kLocalFaultCodeCantParseErrorOrFault = "kLocalFaultCodeCantParseErrorOrFault";
    String kLocalFaultCodeServerError = "Server error.";
    String kLocalFaultCodeIllegalState = "kIllegalState";

    // local fault message string.
    String kLocalFaultMessageInvalidParameter = "Invalid parameter. It's either nil or not set properly.";
    /**
     * The message strings are readable sentences with spaces, so none of them equals a k-prefixed
     * code. The only overlap between a code and a message is the "Server error." pair noted above.
     */
    String kLocalFaultMessageParameterCantBeNil = "Parameter can't be nil";
    String kLocalFaultMessageCantParseErrorOrFault = "Can't parse data into NSError nor MDFault objects.";
    String kLocalFaultMessageServerTimeout = "Server timeout.";
    String kLocalFaultMessageServerError = "Server error.";
    String kLocalFaultMessageFailureCallbackWithNoFault = "Failure flow path callback with no MDFault object from server.";

    // fault strings
    String kHTTPLocalFaultName = "HTTP";
    String kUnknownHost = "kUnknownHost";
    String kFaultCastError = "kCastError";
    String kFaultStaleDocument = "kStaleDocument";
    String kFaultAccessDenied = "kAccessDenied";
    String kFaultSessionRequired = "kSessionRequired";
    String kFaultSessionExpired = "kSessionExpired";
    String kFaultSessionOrgMismatch = "kSessionOrgMismatch";
    String kFaultMinRequired = "kMinRequired";
    String kFaultMaxAllowed = "kMaxAllowed";
    String kFaultEnumValue = "kEnumValue";
    String kFaultInvalidEmailFormat = "kInvalidEmailFormat";
    String kFaultInvalidDomainFormat = "kInvalidDomainFormat";
    String kFaultInvalidPhoneNumberFormat = "kInvalidPhoneNumberFormat";
    String kFaultInvalidNPI = "kInvalidNPI";
    String kFaultInvalidFormat = "kInvalidFormat";
    String kFaultInvalidDateOfBirth = "kInvalidDateOfBirth";
    String kFaultInvalidIPv4AddrOrCidr = "kInvalidIPv4AddrOrCidr";
    String kFaultValidationError = "kValidationError";
    String kFaultInvalidArgument = "kInvalidArgument";
    String kFaultMinItems = "kMinItems";
    String kFaultMaxItems = "kMaxItems";
    String kFaultRequired = "kRequired";
    String kFaultNotWritable = "kNotWritable";
    String kFaultNotDeletable = "kNotDeletable";
    String kFaultCreatableOnly = "kCreatableOnly";
    String kFaultNotFound = "kNotFound";
    String kFaultIllegalExpansion = "kIllegalExpansion";
    String kFaultRegistrationInvitationRequired = "kRegistrationInvitationRequired";
    String kFaultSelfRegistrationDisabled = "kSelfRegistrationDisabled";
    String kFaultProviderRegistrationDisabled = "kProviderRegistrationDisabled";
    String kFaultNotImplemented = "kNotImplemented";
    String kFaultExpired = "kExpired";
    String kFaultError = "kError";
    String kFaultExists = "kExists";
    String kFaultInvalidCredentials = "kInvalidCredentials";
    String kFaultAccountLocked = "kAccountLocked";
    String kFaultAccountNotActivated = "kAccountNotActivated";
    String kFaultAccountActivationRequired = "kAccountActivationRequired";
    String kFaultAccountNotVerified = "kAccountNotVerified";
    String kFaultLoggedInElsewhere = "kLoggedInElsewhere";
    String kFaultNotLoggedIn = "kNotLoggedIn";
    String kFaultScriptError = "kScriptError";
    String kFaultScriptCompilationError = "kScriptCompilationError";
    String kFaultTooBusy = "kTooBusy";
    String kFaultTimeout = "kTimeout";
    String kFaultNoCredentialsSupplied = "kNoCredentialsSupplied";
    String kFaultInvalidRequestSignature = "kInvalidRequestSignature";
    String kFaultStaleRequestSignature = "kStaleRequestSignature";
    String kFaultInvalidJSONSchema = "kInvalidJSONSchema";
    String kFaultUnverifiedLocation = "kUnverifiedLocation";
    String kFaultLocationAlreadyVerified = "kLocationAlreadyVerified";
    String kFaultLocationClientMismatch = "kLocationClientMismatch";
    String kFaultLocationAccessRevoked = "kLocationAccessRevoked";
    String kFaultMissingMediaSource = "kMissingMediaSource";
    String kFaultInvalidJSON = "kInvalidJSON";
    String kFaultThrottled = "kThrottled";
    String kFaultUnsafeGoodsDetected = "kUnsafeGoodsDetected";
    String kFaultUnsupportedOperation = "kUnsupportedOperation";
    String kFaultMediaNotReady = "kMediaNotReady";
    String kFaultCSRFTokenMismatch = "kCSRFTokenMismatch";
    String kFaultInvalidObject = "kInvalidObject";
    String kFaultCouldNotReadCookies = "kCouldNotReadCookies";
    String kFaultNewLocation = "kNewLocation";
    String kFaultNotPullable = "kNotPullable";
    String kFaultMismatchedMediaContentType = "kMismatchedMediaContentType";
    String kFaultMediaTypeNotAllowed = "kMediaTypeNotAllowed";
    /**
     * kFaultErrorTokenExpired holds "kTokenExpired", not "kErrorTokenExpired", so removing "Fault"
     * from its name does not give its value.
     */
    String kFaultErrorTokenExpired = "kTokenExpired";
    String kFaultInvalidFingerprint = "kInvalidFingerprint";
    String kFaultFingerprintMismatch = "kFingerprintMismatch";
    /**
     * These two fault strings are the only ones written in a dotted three-part form rather than as
     * a single k-prefixed word, so a test for a leading "k" does not match them.
     */
    String kFaultUserNotEnrolled = "axon.invalidArgument.userNotEnrolled";
    String kFaultPublicUserExists = "axon.invalidArgument.publicUserExists";
    String kFaultRequestTooLarge = "kRequestTooLarge";

    // Notification names
    String kMDNotificationAPIFingerprintAndSecretDidChange = "kMDNotificationAPIFingerprintAndSecretDidChange";
    /**
     * Every notification name down to the upload group uses its own constant name as its value,
     * except the one marked below.
     */
    String kMDNotificationAPIIsNotLoggedIn = "kMDNotificationAPIIsNotLoggedIn";
    String kMDNotificationAPIServerErrorDidOccur = "kMDNotificationAPIServerErrorDidOccur";
    String kMDNotificationAssetUploaderCreated = "kMDNotificationAssetUploaderCreated";
    String kMDNotificationHTTPErrorStatusCodeReceived = "kMDNotificationHTTPErrorStatusCodeReceived";
    String kMDNotificationLocalFaultNotification = "kMDNotificationLocalFaultNotification";
    String kMDNotificationNetworkReachabilityInternetConnectionAvailable = "kMDNotificationNetworkReachabilityInternetConnectionAvailable";
    String kMDNotificationNetworkReachabilityNoInternetConnection = "kMDNotificationNetworkReachabilityNoInternetConnection";
    String kMDNotificationUserDidLogin = "kMDNotificationUserDidLogin";
    String kMDNotificationUserDidLogout = "kMDNotificationUserDidLogout";

    // Content download notification names
    String kContentDownloadedDidFinishDownloads = "kContentDownloadedDidFinishDownloads";
    String kContentDownloadedDidStartDownloads = "kContentDownloadedDidStartDownloads";

    // Upload operation notification names
    String kMDNotificationUploadOperationEndedErroneously = "kMDNotificationUploadOperationEndedErroneously";
    String kMDNotificationUploadOperationEndedSuccessfully = "kMDNotificationUploadOperationEndedSuccessfully";
    String kMDNotificationUploadOperationProgress = "kMDNotificationUploadOperationProgress";
    /**
     * kMDNotificationUploadOperationStarted holds "kMDStartedUploadOperation", which orders its
     * words differently from the constant's name. Code comparing against the name's spelling would
     * not match it.
     */
    String kMDNotificationUploadOperationStarted = "kMDStartedUploadOperation";

    String kLegal = "legal";
    String kBundles = "bundles";
    String kUrlKey = "url";
    String kFcmRegistrationToken = "fcmRegistrationToken";
    String kTarget = "target";
    String kFields = "fields";

    String kActive = "active";
    String kBundleVersion = "bundleVersion";
    String kConnectionAccess = "connectionAccess";
    String kConnectionPending = "connectionPending";
    String kConnections = "connections";
    String kCreated = "created";
    String kExtensible = "extensible";
    String kFilterCaller = "filterCaller";
    /**
     * kLoggedIn holds "loggedin" with a lowercase i, so the camel-case string "loggedIn" is not
     * equal to it.
     */
    String kLoggedIn = "loggedin";
    String kPaths = "paths";
    String kPreferences = "preferences";
    /**
     * kPush holds "push", the same value as kCanPush further down, so the two names are
     * interchangeable in any string comparison.
     */
    String kPush = "push";
    String kToken = "token";
    String kUpdated = "updated";
    String kUploads = "uploads";

    String kAccount = "account";
    String kAccountConnected = "accountConnected";

    String kCurrent = "current";
    String kRefresh = "refresh";
    String kUpdate = "update";

    String kAccounts = "accounts";
    String kActivationRequired = "activationRequired";
    String kReason = "reason";

    String kApps = "apps";
    String kOrg = "org";
    String kTargets = "targets";

    String kPluralName = "pluralName";

    String kDependencies = "dependencies";
    String kSchemas = "schemas";
    String kVirtual = "virtual";

    String kDescription = "description";
    String kOptional = "optional";

    String kCode = "code";
    String kLabel = "label";
    String kTrackViews = "trackViews";

    String kConfiguration = "configuration";
    String kDocuments = "documents";
    String kTutorials = "tutorials";

    String kAllowConnections = "allowConnections";
    String kAllowTransfers = "allowTransfers";
    String kCreate = "create";
    String kCreateAcl = "createAcl";
    String kDefaultAcl = "defaultAcl";
    String kDelete = "delete";
    String kPull = "pull";
    String kRead = "read";

    String kMaxShift = "maxShift";
    String kType = "type";
    String kWhere = "where";

    String kFacets = "facets";
    String kObjects = "objects";

    String kLogin = "login";
    String kRegistration = "registration";

    // HTTP status codes
    int kHTTPStatusCodeOK = 200;
    /**
     * The int codes are the standard HTTP status numbers: 2xx for success, 302 for a redirect, 4xx
     * for client errors and 5xx for server errors. The check 200 <= code && code < 300 therefore
     * covers kHTTPStatusCodeOK, kHTTPStatusCodeCreated and kHTTPStatusCodeAccepted.
     */
    int kHTTPStatusCodeCreated = 201;
    int kHTTPStatusCodeAccepted = 202;
    int kHTTPStatusCodeFound = 302;
    int kHTTPStatusCodeBadRequest = 400;
    int kHTTPStatusCodeUnauthorized = 401;
    int kHTTPStatusCodeForbidden = 403;
    int kHTTPStatusCodeNotFound = 404;
    int kHTTPStatusCodeInternalServerError = 500;
    int kHTTPStatusCodeNotImplemented = 501;
    int kHTTPStatusCodeBadGateway = 502;
    int kHTTPStatusCodeServiceUnavailable = 503;
    int kHTTPStatusCodeGatewayTimeout = 504;

    // Separators and other string tokens
    String kForwardSlash = "/";
    String kBlankSpace = " ";
    String kApostrophe = "'";
    String kQuestionMark = "?";
    String kDash = "-";
    String kPipe = "|";
    /**
     * kEscapedRegexPipe and kEscapedRegexDot put a backslash before the character because
     * String.split takes a regex, where a bare "|" means alternation and a bare "." means any
     * character. Splitting "a|b" with kEscapedRegexPipe gives "a" and "b", but with kPipe it
     * splits at every position.
     */
    String kEscapedRegexPipe = "\\|";
    String kUnderscore = "_";
    String kCUnderscorePrefix = "c_";
    String kNewLine = "\n";
    String kComma = ",";
    String kDot = ".";
    String kEscapedRegexDot = "\\.";
    String kCookieKey = "Cookie";
    /**
     * kStateKey holds "state", the same value as kState in the filter group.
     */
    String kStateKey = "state";
    /**
     * kContentTypeFieldKey is lowercase "content-type". HTTP header names are case-insensitive,
     * but String.equals is not, so "Content-Type" does not equal this value.
     */
    String kContentTypeFieldKey = "content-type";
    String kNumberKey = "number";

    String kAffiliation = "affiliation";
    /**
     * From kAffiliation to kWebsite the constants are in String.compareTo order of their names,
     * with uppercase before lowercase, so a new constant can be placed by that rule.
     */
    String kArchive = "archive";
    String kArchiveDate = "archiveDate";
    String kArchived = "archived";
    String kArchiver = "archiver";
    String kAssetURI = "assetURI";
    String kBody = "body";
    String kCanPush = "push";
    String kConnectionOptions = "connectionOptions";
    String kContent = "content";
    String kCustom = "custom";
    String kData = "data";
    String kExpiresAt = "expiresAt";
    String kFault = "fault";
    String kFavicon = "favicon";
    String kFavorites = "favorites";
    String kFileUpload = "fileUpload";
    String kFilename = "filename";
    String kFilters = "filters";
    String kFingerprint = "fingerprint";
    String kFirst = "first";
    /**
     * kFualts holds the plain word "faults".
     */
    String kFualts = "faults";
    String kImage = "image";
    String kInclude = "include";
    String kIsArray = "isArray";
    String kJpeg = "jpeg";
    String kJpg = "jpg";
    String kLast = "last";
    String kLatitude = "latitude";
    String kLicense = "license";
    String kLocale = "locale";
    String kLocked = "locked";
    String kLongitude = "longitude";
    String kLookup = "lookup";
    String kLowercase = "lowercase";
    String kMaxAllowed = "maxAllowed";
    String kMaxFileSize = "maxFileSize";
    String kMaxItems = "maxItems";
    String kMeta = "meta";
    String kMinItems = "minItems";
    String kMinRequired = "minRequired";
    String kMobile = "mobile";
    String kNPI = "npi";
    String kNotification = "notification";
    String kNotifications = "notifications";
    String kObject = "object";
    /**
     * kOrganizationMetaData is the third of the "lorvirix." prefixed keys, alongside
     * kBaseUrlMetaData and kClientKeyMetaData near the top.
     */
    String kOrganizationMetaData = "lorvirix.Organization";
    String kParameters = "parameters";
    String kParticipants = "participants";
    String kPassword = "password";
    String kPath = "path";
    String kPhone = "phone";
    String kPng = "png";
    String kProcessors = "processors";
    String kProfile = "profile";
    String kProgress = "progress";
    String kProperties = "properties";
    String kProvider = "provider";
    String kPublic = "public";
    String kRequired = "required";
    String kRole = "role";
    String kRoles = "roles";
    String kSearchable = "searchable";
    String kSecurity = "security";
    String kShareAcl = "shareAcl";
    String kShareChain = "shareChain";
    String kShow = "show";
    String kSort = "sort";
    String kSpecialty = "specialty";
    String kStrings = "strings";
    String kTaggable = "taggable";
    String kTrim = "trim";
    String kTypes = "types";
    String kUniqueValues = "uniqueValues";
    String kUploadKey = "uploadKey";
    String kUploadMethod = "uploadMethod";
    String kUploadUrl = "uploadUrl";
    String kUppercase = "uppercase";
    String kValidators = "validators";
    String kVerificationToken = "verificationToken";
    String kWebsite = "website";
}
