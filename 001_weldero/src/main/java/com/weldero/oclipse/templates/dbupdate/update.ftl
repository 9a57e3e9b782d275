	public function Dynamic ${fnName}( Object prgCtx, Dynamic keyValue, Dynamic newValue )
		return CAPI.Exec( prgCtx.fDBConnect.fConnection, 'UPDATE ${tableName} SET ${column} = :A1 WHERE ${keyColumn} = :A2', newValue, keyValue )
	end
