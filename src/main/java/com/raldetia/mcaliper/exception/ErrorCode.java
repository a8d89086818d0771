/*
 * Maps the numeric error codes sent by the server to enum constants and, for a few of them, to
 * Android string resource ids. getByCodeNumber turns a number into a constant and falls back to
 * Unknown. getLocalized yields a resource id, or 0 when the code has no localized text, so callers
 * must treat 0 as "no string".
 */
package com.raldetia.mcaliper.exception;

import com.raldetia.mcaliper.R;

public enum ErrorCode {
	Unknown(0),
	EmptyNotAllowed(1),
	NoUserPermissions(2),
	Unauthorized(3),
	InternalServerError(4),
	Forbidden(5),
	NotValidValue(6),
	NumberFormatException(7),
	ParamException(8),
	NotValidUsernameOrPassword(9),
	UserIsBlocked(10),
	NotValidResetPasswordToken(11),
	NotValidEmail(12),
	NotValidWebsite(13),
	OutOfRange(14),
	NullValueRequired(15),
	PassAndRepassDoNotMatch(16),
	TooLongPassword(17),
	TooShortPassword(18),
	NoResultFound(19),
	NotValidCurrentPassword(20),
	CannotChangeUserStatusMyself(21),
	CannotDeleteMyself(22),
	InvalidCroppingArea(23),
	ImageSizeNotValid(24),
	FileTooLarge(25),
	IllegalFileType(26),
	ToBigFile(27),
	FileUploadFail(28),
	NotValidUsername(29),
	CannotAssignRolesMyself(30),
	UserWithoutRole(31),
	InvalidDrawingGuid(32),
	DrawingDifferentGuid(33),
	NotUniqueUserEmail(34),
	NotUniqueUserUsername(35),
	CannotDeleteChoice(36),
	CannotDeleteCustomField(37),
	MandatoryCustomField(38),
	NotUniqueValue(39),
	CannotDeleteTool(40),
	CannotDeleteToolType(41),
	DrawingSameGUIDExists(42),
	CannotEditDefaultToolType(43),
	CannotEditDefaultTool(44),
	CannotCreateScanFitTool(45),
	FreeBusinessCannotHaveTools(46),
	ToolIsMandatory(47),
	StepIdNotFound(48),
	MaximumNumberOfToolsReached(49),
	MaximumNumberOfToolsInTheLicenseReached(50),
	EmptyMeasurement(51),
	DrawingDifferentFileType(52),
	BusinessHasMoreTools(53),
	NoSuchCustomField(54),
	MobileVersionNeedsUpgrade(55),
	OriginalFileMissing(56),
	InvalidMeasurementStep(57);

	/**
	 * The number the server uses for this code. Lookups compare against it rather than ordinal(),
	 * although each constant here is declared with a number equal to its position.
	 */
	private int codeNumber;

	public static ErrorCode getByCodeNumber(int codeNumber) {

		ErrorCode result = Unknown;

		// Linear scan over all constants. A number with no match, such as 99 or -1, leaves the
		// Unknown default in place.
		for (ErrorCode element : ErrorCode.values()) {
			if (element.getCodeNumber() == codeNumber) {
				result = element;
				break;
			}
		}

		return result;
	}

	ErrorCode(int codeNumber) {
		this.codeNumber = codeNumber;
	}

	public int getCodeNumber() {
		return codeNumber;
	}

	/* Localization */
	public int getLocalized() {
		// Unauthorized is handled only here, so calling getLocalized(paramType) directly returns 0
		// for it.
		if (this == Unauthorized)
			return R.string.err_unauthorized;

		return getLocalized(null);
	}

	public int getLocalized(ParameterError.ParameterType paramType) {
		// The result depends only on the constant, not on paramType. Only the listed codes have
		// strings; every other code, including Unknown, gets 0.
		switch (this) {
			case NotValidEmail:
				return R.string.err_email_is_invalid;
			case NotUniqueUserEmail:
				return R.string.err_email_not_unique;
			case NotUniqueUserUsername:
				return R.string.err_username_not_unique;
			case MandatoryCustomField:
				return R.string.err_custom_field_mandatory;
			case NoSuchCustomField:
				return R.string.err_no_such_custom_field_on_the_server;
			case MobileVersionNeedsUpgrade:
				return R.string.err_application_needs_upgrade;
			case MaximumNumberOfToolsReached:
				return R.string.err_max_number_of_tools_reached;
		}

		return 0;
	}
}
