/*
 * Room queries on vehicle_profiles by normalized VIN, profile id or merge target, plus upsert and
 * delete; each is suspending.
 */
package zenvolor.vehicle

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface VehicleProfileDao {

    /**
     * At most one ACTIVE row; with several matches the pick is unspecified, as nothing orders
     * them.
     */
    @Query("SELECT * FROM vehicle_profiles WHERE normalized_vin = :vin AND status = 'ACTIVE' LIMIT 1")
    suspend fun getByVin(vin: String): VehicleProfileEntity?

    @Query("SELECT * FROM vehicle_profiles WHERE normalized_vin = :vin AND status = 'ACTIVE'")
    suspend fun getLiveByVin(vin: String): List<VehicleProfileEntity>

    /**
     * No status filter, so inactive rows come back too.
     */
    @Query("SELECT * FROM vehicle_profiles WHERE normalized_vin = :vin")
    suspend fun getAllByVin(vin: String): List<VehicleProfileEntity>

    @Query("SELECT * FROM vehicle_profiles WHERE profile_id = :profileId")
    suspend fun get(profileId: String): VehicleProfileEntity?

    @Query("SELECT * FROM vehicle_profiles WHERE merged_into_profile_id = :target")
    suspend fun getByMergedInto(target: String): List<VehicleProfileEntity>

    /**
     * REPLACE overwrites a row whose key conflicts, making this an upsert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(entity: VehicleProfileEntity)

    @Query("DELETE FROM vehicle_profiles WHERE profile_id = :profileId")
    suspend fun delete(profileId: String)
}
